package example.lan.myapplication;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener, TitleFragment.OnFragmentInteractionListener,Login2Fragment.OnFragmentInteractionListener,CaptchaShow.OnRtVcodeListener {

    protected Button settingbutton;
    protected Button groupbutton;
    public static UIHandler mUIHandler;
    protected CheckBox rememberbox;
    protected CheckBox prefixtextbox;
    protected CheckBox stoptalkbox;
    protected CheckBox openwebreplybox;
    protected CheckBox forbiddenprivatebox;
    protected CheckBox onlyfriendprivatebox;
    protected CheckBox autologinbox;
    protected DataHelper helper;
    public boolean bSavePassword;
    public boolean bAutologin;
    public boolean bMustPrefixTxt;
    public boolean bStoptalk;
    public boolean bOpenWebReply;
    public boolean bForbiddenprivate;
    public boolean bOnlyfriendprivate;
    private String m_selectgroupliststr;
    private Map<String, String> m_userpwdmap;
    private String replyfilename;

    private TextView mEmailView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;

    private String mQQstr;
    private String mPassword;
    RadioGroup radiopassGroupbox;
    RadioButton noactionradiobt;
    RadioButton passradiobt;
    RadioButton rejectradiobt;
    EditText ownerview;
    EditText badwordview;
    EditText pinstredit;
    EditText rejectstredit;
    String g_pinstr;
    String g_rejectstr;
    String m_ownerliststr;
    String m_badwordstr;
    Set<String> m_badwordset;
    Set<Long> m_ownerqqset;


    void FindViewAndBandListener() {

        helper = DataHelper.getInstance(this);

        settingbutton = (Button) findViewById(R.id.setting);
        settingbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnSetting();
            }
        });

        settingbutton = (Button) findViewById(R.id.titlesetting);
        settingbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnSetting();
            }
        });

        groupbutton = (Button) findViewById(R.id.buttongroup);
        groupbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnGroupList();
            }
        });
        groupbutton.setEnabled(false);


        rememberbox = (CheckBox) findViewById(R.id.remember);
        autologinbox = (CheckBox) findViewById(R.id.autologin);
        ownerview = (EditText) findViewById(R.id.ownerText);
        badwordview = (EditText) findViewById(R.id.badwordText);
        pinstredit = (EditText) findViewById(R.id.onlyifpassText);
        rejectstredit = (EditText) findViewById(R.id.rejectText);
        prefixtextbox = (CheckBox) findViewById(R.id.setting_checkbox1);
        stoptalkbox = (CheckBox) findViewById(R.id.setting_checkbox2);
        openwebreplybox = (CheckBox) findViewById(R.id.setting_checkbox3);
        radiopassGroupbox= (RadioGroup) findViewById(R.id.radiopassGroup);

        forbiddenprivatebox = (CheckBox) findViewById(R.id.setting_checkbox4);
        onlyfriendprivatebox = (CheckBox) findViewById(R.id.setting_checkbox5);

        mEmailView = (TextView) findViewById(R.id.account_input);

        mPasswordView = (EditText) findViewById(R.id.password);
        noactionradiobt = (RadioButton) findViewById(R.id.radionoaction);
        passradiobt = (RadioButton) findViewById(R.id.radiopass);
        rejectradiobt = (RadioButton) findViewById(R.id.radioreject);

        //Load saved settings, last account and Name-Pwd map
        m_ownerliststr = helper.getString("ownerliststr", "");
        m_ownerqqset = jvfunction.getmytokenLong(m_ownerliststr, ";|\uff1b|\\|");
        m_badwordstr = helper.getString("badwordstr", "");
        g_rejectstr = helper.getString("g_rejectstr", "");
        g_pinstr = helper.getString("g_pinstr", "");
        m_badwordset = jvfunction.getmytokenStr(m_badwordstr, ";|\uff1b|\\|");

        bSavePassword = helper.getBoolean("remember", true);
        bAutologin = helper.getBoolean("autologin", false);
        bMustPrefixTxt = helper.getBoolean("mustprefix", true);
        bStoptalk = helper.getBoolean("stoptalk", false);

        bOpenWebReply = helper.getBoolean("openWebReply", true);
        bForbiddenprivate= helper.getBoolean("forbiddenprivate", false);
        bOnlyfriendprivate= helper.getBoolean("onlyfriendprivate", false);

        g_group_request_method = helper.getInt("group_request_method", 1);//默认同意

        m_selectgroupliststr = helper.getString("selectgrouplist", "none");
        Syn2SelectSet();

        m_userpwdmap = getCookieMapByStr(helper.getString("namepwdlist", null));
        String NAME=helper.getString("lastname", null);
        String PWD=helper.getString("lastpassword", null);
        if (NAME != null) {
            mQQstr =  NAME;
            mEmailView.setText(mQQstr);
        }
        if (PWD != null) {
            mPassword =  PWD;
            StringBuilder pwdbd = new StringBuilder(mPassword);
            jvfunction.Reversible_encode(pwdbd, false);
            mPassword =  pwdbd.toString();
            mPasswordView.setText(mPassword);
        }
        noactionradiobt.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                noactionradiobt.setChecked(true);
                rejectradiobt.setChecked(false);
                passradiobt.setChecked(false);
            }
        });

        passradiobt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noactionradiobt.setChecked(false);
                rejectradiobt.setChecked(false);
                passradiobt.setChecked(true);
            }
        });

        rejectradiobt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noactionradiobt.setChecked(false);
                rejectradiobt.setChecked(true);
                passradiobt.setChecked(false);
            }
        });

        badwordview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    m_badwordstr =  badwordview.getText().toString();
                    m_badwordstr =  m_badwordstr.trim();
                    m_badwordset = jvfunction.getmytokenStr(m_badwordstr, ";|\\|");
                }
            }
        });

        pinstredit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    g_pinstr =  pinstredit.getText().toString();
                    g_pinstr =  g_pinstr.trim();
                    if(g_pinstr.equals("123456789"))
                    {
                        m_bDebuging=true;
                        if( jvfunction.isApplicationShowing(getPackageName(), LoginActivity.this))
                        {
                            Toast.makeText(getApplicationContext(),"IsAppshowing"+bExit,Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),"NotAppshowing"+bExit,Toast.LENGTH_SHORT).show();
                        }
                        if(m_logbw==null)
                        {
                            try {
                                String logselfpath = OpenFileDialog.selfrootpath + "log.txt";
                                m_logbw = new BufferedWriter(new FileWriter(logselfpath,true));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        rejectstredit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    g_rejectstr =  rejectstredit.getText().toString();
                    g_rejectstr =  g_rejectstr.trim();
                }
            }
        });
        ownerview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    m_ownerliststr =  ownerview.getText().toString();
                    m_ownerliststr =  m_ownerliststr.trim();
                    m_ownerqqset = jvfunction.getmytokenLong(m_ownerliststr, ";|\\|");
                }
            }
        });

        // Only digits and the separators '|' and ';' are accepted
        ownerview.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean bNotNum = false;
                for(int i = 0; i < source.length(); i++) {
                    if (!((source.charAt(i) <= '9' && source.charAt(i) >= '0') || (source.charAt(i) == '|' ||source.charAt(i) == ';' ))) {
                        bNotNum = true;
                        break;
                    }
                }
                return bNotNum ? "" : source;
            }
        }});

        rememberbox.setChecked(bSavePassword);
        autologinbox.setChecked(bAutologin);
        prefixtextbox.setChecked(bMustPrefixTxt);
        stoptalkbox.setChecked(bStoptalk);
        openwebreplybox.setChecked(bOpenWebReply);
        if(g_group_request_method==0)
        {
            noactionradiobt.setChecked(true);
            rejectradiobt.setChecked(false);
            passradiobt.setChecked(false);
        }
        else if(g_group_request_method==1)
        {
            noactionradiobt.setChecked(false);
            rejectradiobt.setChecked(false);
            passradiobt.setChecked(true);
        }
        else if(g_group_request_method==2)
        {
            noactionradiobt.setChecked(false);
            rejectradiobt.setChecked(true);
            passradiobt.setChecked(false);
        }
        forbiddenprivatebox.setChecked(bForbiddenprivate);
        onlyfriendprivatebox.setChecked(bOnlyfriendprivate);
        class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
            //复选框点击事件
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView== rememberbox)
                    bSavePassword = isChecked;
                else if(buttonView== autologinbox)
                    bAutologin = isChecked;
                else if(buttonView== prefixtextbox)
                    bMustPrefixTxt = isChecked;
                else if(buttonView== stoptalkbox)
                    bStoptalk = isChecked;
                else if(buttonView==openwebreplybox)
                    bOpenWebReply = isChecked;
                else if(buttonView== forbiddenprivatebox)
                    bForbiddenprivate = isChecked;
                else if(buttonView== onlyfriendprivatebox)
                bOnlyfriendprivate = isChecked;
            }
        }
        rememberbox.setOnCheckedChangeListener(new OnCheckedChangeListener());
        autologinbox.setOnCheckedChangeListener(new OnCheckedChangeListener());
        prefixtextbox.setOnCheckedChangeListener(new OnCheckedChangeListener());
        stoptalkbox.setOnCheckedChangeListener(new OnCheckedChangeListener());
        openwebreplybox.setOnCheckedChangeListener(new OnCheckedChangeListener());
        forbiddenprivatebox.setOnCheckedChangeListener(new OnCheckedChangeListener());
        onlyfriendprivatebox.setOnCheckedChangeListener(new OnCheckedChangeListener());

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String temptext =  mEmailView.getText().toString();
                    if(temptext.equals("123456789"))
                    {
                        m_bDebuging = true;
                        if(m_logbw==null)
                        {
                            try {
                                String logselfpath=OpenFileDialog.selfrootpath+"log.txt";
                                m_logbw = new BufferedWriter(new FileWriter(logselfpath, true));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String savepwd = null;
                    if (m_userpwdmap != null) {
                        savepwd = m_userpwdmap.get(temptext);
                    }
                    if (savepwd != null) {
                        StringBuilder password=new StringBuilder(savepwd);
                        jvfunction.Reversible_encode(password,false);
                        String curpwd =  mPasswordView.getText().toString();
                        String passwordstr = password.toString();
                        if (!curpwd.equals(passwordstr)) {
                            mPasswordView.setText(passwordstr);
                            NormalToast("已经自动填充好了此qq上次保存的密码！");
                        }
                    }
                }
            }
        });

        mUIHandler = new UIHandler();

        mEmailSignInButton = (Button) findViewById(R.id.qq_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


    }


    void LoadFileAndOther() {

        //Load Internal ReplyFile
        InputStream inStream = getResources().openRawResource(R.raw.autoreply);

        //Load Auto Reply File
        replyfilename = OpenFileDialog.selfpath;
        File f = new File(replyfilename);
        if (!f.exists()) {
            ReadMapFile(null, inStream, m_map);
            try {
                WriteMapFile(m_map, replyfilename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ReadMapFile(replyfilename, null, m_map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartprocess(){

        bStopReceiveMsg = true;
        if (bExit) {
            stopService(new Intent(LoginActivity.this, ReceiveMsg.class));
            bStartedService = false;
        }
        SaveAlldata();

        //这里实现程序重启的功能。
        finish();
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("restart",true);
        startActivity(i);

    }
    public static Map<String, Set<String>> m_map = new ConcurrentHashMap<String, Set<String>>();
    static boolean m_bDebuging = false;
    static boolean bStopReceiveMsg=false;
    public static boolean bStartedService = false;
    static boolean g_bChangedreplymap = false;
    BufferedWriter m_logbw;
    boolean bExit;
    int g_group_request_method;

    public static void AddAskAndAnswer(String m_askmsg, String rtanswer)
    {
        m_askmsg = m_askmsg.replace("\r\n", "【换行】");
        m_askmsg = m_askmsg.replace("\\r\\n", "【换行】");
        m_askmsg = m_askmsg.replace("\\r", "【换行】");
        m_askmsg = m_askmsg.replace("\\n", "【换行】");
        m_askmsg = m_askmsg.replace("\r", "【换行】");
        m_askmsg = m_askmsg.replace("\n", "【换行】");

        rtanswer = rtanswer.replace("\r\n", "【换行】");
        rtanswer = rtanswer.replace("\\r\\n", "【换行】");
        rtanswer = rtanswer.replace("\\r", "【换行】");
        rtanswer = rtanswer.replace("\\n", "【换行】");
        rtanswer = rtanswer.replace("\r", "【换行】");
        rtanswer = rtanswer.replace("\n", "【换行】");
        Set<String> tempvalueset = m_map.get(m_askmsg);
        if (tempvalueset == null) {
            tempvalueset = new HashSet<String>();
        }
        tempvalueset.add(rtanswer);
        m_map.put(m_askmsg, tempvalueset);
        g_bChangedreplymap = true;
    }
}
