/*
 * Shows a captcha image and returns the code the user types to the host activity. onCreate reads
 * the user number and two codes from the arguments. onActivityCreated wires the text field and
 * button, builds the image URL from those values and starts a background templateThread that is
 * given mUIHandler. A reply with what 2 is handled on the main thread: it shows the image and
 * replaces the cookie text in LoginActivity.mycookies. The typed code, or "close" on detach,
 * reaches the activity through OnRtVcodeListener, which onAttach requires the activity to
 * implement.
 */
package example.lan.myapplication;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CaptchaShow.OnRtVcodeListener} interface
 * to handle interaction events.
 * Use the {@link CaptchaShow#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CaptchaShow extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "qqurl";
    /**
     * Keys for the verify code and cap_cd value; onCreate reads them back and they fill the
     * vc_type and cap_cd parts of the image URL.
     */
    private static final String ARG_PARAM2 = "verifycode";
    private static final String ARG_PARAM3 = "capcdcode";


    private ImageView imageView1;
    private EditText mtypecodeEdit;

    private String qqnum;
    private String verifycodestr;
    private String capcdcode;

    private OnRtVcodeListener mListener;

    private String mParam1;
    private String mParam2;

    /**
     * Created in onActivityCreated on the main thread, so the messages it handles run there and
     * may touch views.
     */
    private UIHandler mUIHandler;

    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only what 2, the image reply, is handled; any other code is ignored.
            switch (msg.what) {
                case 2:

                    Bundle mBundle=msg.getData();//访问Msg中的数据
                    byte[] mImage=mBundle.getByteArray("img");//取出byte数组，这里是一个简单的图片

                    // With no image bytes, neither the view nor the cookie buffer changes.
                    if(mImage!=null) {
                        Bitmap bm;//创建一个位图对象
                        bm= BitmapFactory.decodeByteArray(mImage, 0, mImage.length);

                        imageView1.setImageBitmap(bm); //将此图片显示在imageview中
                        // Clearing before appending leaves the shared buffer holding only this
                        // reply's cookie, instead of adding it to the old text.
                        LoginActivity.mycookies.delete(0, LoginActivity.mycookies.length());
                        LoginActivity.mycookies.append(new String(mBundle.getByteArray("cookie")));
                    }

                    break;
            }
        }
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @param param3 Parameter 3.
     * @return A new instance of fragment CaptchaShow.
     */
    public static CaptchaShow newInstance(String param1, String param2, String param3) {
        // The values go into the arguments Bundle so that a fragment rebuilt by the system still
        // has them for onCreate.
        CaptchaShow fragment = new CaptchaShow();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The framework recreates fragments through this no-argument constructor, so all state must
     * come from the arguments.
     */
    public CaptchaShow() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The views are looked up here because onCreateView has already inflated the layout by
        // this point.
        imageView1= (ImageView)getView().findViewById(R.id.imageView);
        mtypecodeEdit=(EditText)getView().findViewById(R.id.editText1);

        if(mtypecodeEdit != null){ //editText 是待监听的 EditText
            mtypecodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning true consumes the action; any other action falls through to the
                    // default editor handling.
                    boolean handled = false;
                    if (actionId == R.id.vccode
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        onButtonPressed();
                        handled = true;
                    }
                    return handled;
                }
            });

        }

        mtypecodeEdit.requestFocus();

        Button captchasubmitButton=(Button)getView().findViewById(R.id.vcodebutton);
        if(captchasubmitButton != null){
            captchasubmitButton.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           onButtonPressed();
                                                       }
                                                   }
            );
        }

        // The handler must exist before the thread is built, because the thread is handed it.
        mUIHandler =new UIHandler();
        // The three fields fill uin, vc_type and cap_cd in that order; a missing argument leaves
        // its field null, and %s then inserts the text null.
        String processpath=String.format("http://captcha.qq.com/getimage?aid=YOUR_APP_ID&&uin=%s&vc_type=%s&cap_cd=%s"
        ,qqnum,verifycodestr,capcdcode);



        // The cookie buffer's current text is passed as a String, and the code 2 matches the only
        // case UIHandler handles.
        Thread th=new Thread(new templateThread(processpath,"", LoginActivity.mycookies.toString(), 2,mUIHandler));
        th.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields stay null.
        if (getArguments() != null) {
            qqnum = getArguments().getString(ARG_PARAM1);
            verifycodestr = getArguments().getString(ARG_PARAM2);
            capcdcode=getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_captcha_show, container, false);
    }

    /**
     * Sends the field's text untrimmed and possibly empty; nothing is sent if no listener is
     * attached.
     */
    public void onButtonPressed() {
        String typecode=mtypecodeEdit.getText().toString();
        if (mListener != null) {
            mListener.onRtVcode(typecode);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks that the host implements the interface; a failed cast is rethrown
            // with a message naming the activity.
            mListener = (OnRtVcodeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RtVcodeListener");
        }
    }

    @Override
    public void onStop(){
       super.onStop();

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Detaching sends "close" through the same callback used for typed codes, so the activity
        // receives it as if it were a code.
        mListener.onRtVcode("close");
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so that the typed captcha code can be returned to the activity.
     */
    public interface OnRtVcodeListener {
        public void onRtVcode(String typecode);
    }

}
