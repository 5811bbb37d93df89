/*
 * Lets the user answer a question, saving it as a local question and answer pair, posting it with
 * target numbers to LoginActivity.mUIHandler as message 61, or both. onCreate reads the question,
 * group and sender numbers, group flag and position from the intent. ManSendMsg runs on the send
 * button or the editor's done action. With both numbers zero, the screen can only save locally.
 */
package example.lan.myapplication;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ManualSendMsg extends Activity {

    String m_askmsg="";
    long m_groupuin=0;
    long m_sendqq=0;
    boolean m_qunflag=true;
    int m_position=-1;

    EditText myanswer=null;
    CheckBox addcheckbox=null;
    EditText askview=null;

    @Override
    protected void onPause(){
        super.onPause();
        // Code 63 is posted with no data on every pause, including when the user leaves after
        // sending.
        Message msg=new Message();
        msg.what=63;
        LoginActivity.mUIHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        Bundle bundle=this.getIntent().getExtras();

        setContentView(R.layout.activity_manual_send_msg);

        askview=(EditText)findViewById(R.id.asktextView);
        // Cleared first so the field is empty when no question was passed in.
        askview.setText("");

        if(bundle!=null) {
            String tempmsg = bundle.getString("updateaskstr");
            if(tempmsg != null) {
                m_askmsg = tempmsg;
            }
            // getLong, getBoolean and getInt return 0 or false for a missing key, so a missing
            // "position" gives 0, not -1.
            m_groupuin = bundle.getLong("groupuin");
            m_sendqq = bundle.getLong("sendqq");
            m_qunflag = bundle.getBoolean("qunflag");
            m_position = bundle.getInt("position");

            askview.setText(m_askmsg);


        }

        // Example: opened with no extras, both numbers stay 0, so this toast shows and ManSendMsg
        // never posts code 61.
        if(m_groupuin==0&&m_sendqq==0){
            Toast.makeText(getApplicationContext(),"当前群号和qq号都为空，所以仅能用于添加新答案到本地的自动回复中。",Toast.LENGTH_SHORT).show();

        }

        addcheckbox=(CheckBox) findViewById(R.id.addtodatacheckBox);
        // Saving to local replies starts on only when a question was passed in.
        if(m_askmsg.length()==0) {
            addcheckbox.setChecked(false);
        }else{
            addcheckbox.setChecked(true);
        }

        myanswer=(EditText) findViewById(R.id.maneditText);

        myanswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == R.id.manrtmsg
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    ManSendMsg();
                    handled = true;
                }
                return handled;
            }
        });

        Button sendbt=(Button) findViewById(R.id.mansendbutton);
        sendbt.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {

                                          ManSendMsg();

                                      }
                                  }
        );

        // Focus goes to the answer field so the user can type straight away.
        myanswer.requestFocus();
        myanswer.requestFocusFromTouch();
    }
    void ManSendMsg(){

        // Read again because the question field is editable; both the saved pair and the posted
        // bundle use the edited text.
        m_askmsg=askview.getText().toString();


        String rtanswer=myanswer.getText().toString();
        // Trimmed, so an answer of only spaces counts as empty and nothing is saved or sent.
        rtanswer=rtanswer.trim();
        if(rtanswer.length()!=0) {

            // A pair is saved only when the question is non-empty, whether or not a message is
            // also posted.
            if(addcheckbox.isChecked()&&m_askmsg.length()>0) {
                LoginActivity.AddAskAndAnswer(m_askmsg,rtanswer);
            }



            // Either number above zero is enough. All six values go back to the handler, so it
            // gets the context this screen was opened with plus the answer.
            if(m_groupuin>0||m_sendqq>0) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("updateaskstr", m_askmsg);
                bundle.putString("updateanswerstr", rtanswer);
                bundle.putLong("groupuin", m_groupuin);
                bundle.putLong("sendqq", m_sendqq);
                bundle.putBoolean("qunflag", m_qunflag);
                bundle.putInt("position",m_position);
                msg.setData(bundle);
                msg.what = 61;
                LoginActivity.mUIHandler.sendMessage(msg);


            }


             // The answer field is cleared only after a post; a local-only save leaves the typed
             // text in place.
             if(m_groupuin<=0&&m_sendqq<=0){
                if(addcheckbox.isChecked()&&m_askmsg.length()>0) {
                    Toast.makeText(getApplicationContext(), "已提交新的答案到本地自动回复中，下次机器人将会自动调用此答案！", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "已发出消息", Toast.LENGTH_SHORT).show();
                myanswer.setText("");
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
