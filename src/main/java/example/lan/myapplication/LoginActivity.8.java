package example.lan.myapplication;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener, TitleFragment.OnFragmentInteractionListener, Login2Fragment.OnFragmentInteractionListener, CaptchaShow.OnRtVcodeListener
{
    // UI references.
    private EditText mPasswordView;
    private TextView mEmailView;
    private String mQQstr;
    private String mPassword;
    private String m_verifycode;
    private String rtPassword;
    public static StringBuffer mycookies = new StringBuffer();
    int g_group_request_method;
    String g_pinstr;
    String g_rejectstr;
    private Map<Long, String> m_GRealNumNamemap;
    private List<MsgItem> items;
    ListView lv;
    protected CheckBox stoptalkbox;
    protected CheckBox forbiddenprivatebox;
    protected CheckBox onlyfriendprivatebox;
    EditText ownerview;
    EditText badwordview;
    EditText pinstredit;
    EditText rejectstredit;
    RadioButton noactionradiobt;
    RadioButton passradiobt;
    RadioButton rejectradiobt;
    protected CheckBox prefixtextbox;
    protected CheckBox openwebreplybox;
    public boolean bMustPrefixTxt;
    public boolean bOpenWebReply;
    public boolean bAutologin;
    public boolean bForbiddenprivate;
    public boolean bOnlyfriendprivate;
    public boolean bStoptalk;
    private String replyfilename;

    static boolean m_bDebuging = false;
    public static boolean isProgramExit = false;//是否退出了本程序

    static boolean bStopReceiveMsg = false;//停止接收来自服务器的消息
    public static boolean bStartedService = false;
    boolean bWantexit;
    StringBuilder skeyvalue;
    StringBuilder ptwebqqhash;
    String lastptwebqqhash;
    StringBuilder verifysessionhash;
    String  m_ownerliststr;
    String m_badwordstr;
    public static UIHandler mUIHandler;
    boolean bManualLogined;
    public static Map<String, Set<String>> m_map = new ConcurrentHashMap<>();
    private String m_selectgroupliststr;
    private Set<Long> m_selectgrouplistset;
    boolean m_bTryloginover;
    int attemptretrytimes;
    StringBuilder m_ptvfsessionstr;
    boolean m_readgroupover;
    BufferedWriter m_logbw;
    public static KeepHashMap<Long, Item> g_items;
    private boolean bSelectAll;
    RecMsgArrayAdapter adapter;
    private MyReceiver receiver;
    boolean bExit;
    boolean bMonitorThreadflag;
    boolean bNotShowingCaptcha;
    public static int retrytimes;
    static long m_lastretrylogin_time;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A new activity starts with no cookies and no cached group list, so nothing from an
        // earlier session is reused.
        mycookies.delete(0, mycookies.length());
        if (LoginActivity.g_items != null) {
            LoginActivity.g_items.clear();
            LoginActivity.g_items = null;
        }
        retrytimes = 0;
        // Message receiving stays stopped until a login completes.
        bStopReceiveMsg = true;

        SwitchFragment(0);

        lv = (ListView) findViewById(R.id.receivelistview);
        adapter = new RecMsgArrayAdapter(items, this);
        lv.setAdapter(adapter);
        // 给每个项目加事件监听器
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("updateaskstr", items.get(position).msg);
                bundle.putLong("groupuin", items.get(position).groupuin);
                bundle.putLong("sendqq", items.get(position).sendqq);
                bundle.putBoolean("qunflag", items.get(position).qunflag);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                intent.setClass(LoginActivity.this, ManualSendMsg.class);
                startActivity(intent);//启动手动输入回复界面
            }
        });


        //广播接受
        receiver = new MyReceiver();
        //实例化过滤器
        IntentFilter intentFilter = new IntentFilter();
        //添加action
        intentFilter.addAction("android.intent.action.MY_RECEIVER");
        //注册接受器
        registerReceiver(receiver, intentFilter);


        FindViewAndBandListener();

        LoadFileAndOther();

        Bundle bundle = getIntent().getExtras();
        boolean rrestartflag=false;
        if (bundle!=null)
            rrestartflag=bundle.getBoolean("restart");
        Date d=new Date();
        m_lastretrylogin_time=d.getTime();
        // Auto-login runs only with a restart flag or bAutologin, plus a non-empty number and
        // password. attemptLogin then reads both again from the input views.
        if ((rrestartflag||bAutologin) && mQQstr != null && mQQstr.length() > 0 && mPassword != null && mPassword.length() > 0) {

            bManualLogined=true;
            attemptLogin();
            // The flag keeps a second monitor thread from starting.
            if (bMonitorThreadflag == false) {
                MonitorNoResponse();//监视是否程序无响应
            }
            bMonitorThreadflag = true;
        }



        // The log file is opened in append mode only while debugging, and onDestroy closes it.
        if (m_bDebuging) try {
            String logselfpath = OpenFileDialog.selfrootpath + "log.txt";
            m_logbw = new BufferedWriter(new FileWriter(logselfpath, true));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public void OnGroupList()
    {
        Intent intent = new Intent();
        // The list is rebuilt only when it is missing or empty. Otherwise the checked states
        // already in it are kept.
        if (g_items == null||g_items.size()==0) {//这里很少需要重新生成,除了集合为空的时候
            g_items = new KeepHashMap<Long, Item>();
            bSelectAll = false;
            // The stored value "none" means every group is selected.
            if (m_selectgroupliststr.equals("none"))
            {
                bSelectAll = true;
            }

            for (Map.Entry<Long, String> longStringEntry : m_GRealNumNamemap.entrySet()) {
                Item item = new Item();
                item.name = longStringEntry.getValue();

                item.checked = (bSelectAll || m_selectgrouplistset.contains(longStringEntry.getKey()));
                g_items.put(longStringEntry.getKey(), item);
            }
        }
        intent.setClass(LoginActivity.this, CheckListView.class);
        startActivity(intent);
    }
    public void OnSetting()
    {
        SwitchFragment(4);
        prefixtextbox.setChecked(this.bMustPrefixTxt);
        stoptalkbox.setChecked(bStoptalk);
        openwebreplybox.setChecked(bOpenWebReply);
        // 0 means no action, 1 means pass and 2 means reject. Any other value leaves the radio
        // buttons as they are.
        if (g_group_request_method ==0)
        {
            noactionradiobt.setChecked(true);
            rejectradiobt.setChecked(false);
            passradiobt.setChecked(false);
        }
        else if (g_group_request_method==1)
        {
            noactionradiobt.setChecked(false);
            rejectradiobt.setChecked(false);
            passradiobt.setChecked(true);
        }
        else if (g_group_request_method==2)
        {
            noactionradiobt.setChecked(false);
            rejectradiobt.setChecked(true);
            passradiobt.setChecked(false);
        }
        forbiddenprivatebox.setChecked(bForbiddenprivate);
        onlyfriendprivatebox.setChecked(bOnlyfriendprivate);
        ownerview.setText(m_ownerliststr);
        badwordview.setText(m_badwordstr);
        pinstredit.setText(g_pinstr);
        rejectstredit.setText(g_rejectstr);
    }
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid number, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // A new attempt is refused while one is still running, except on every third press. For
        // example, with the counter at 0, two presses are refused (counter 1, then 2), and the
        // next press gets through because 2 % 3 == 2.
        if (m_bTryloginover==false && attemptretrytimes%3!=2)
        {
            attemptretrytimes++;
            DebugToast("已经在尝试登录，请等待此轮尝试结束后再重试");
            Toast.makeText(getApplicationContext(), "已经在尝试登录，请等待此轮尝试结束后再重试！", Toast.LENGTH_SHORT).show();
            return ;
        }
        // Marks a round as running. Only a finished round (or the captcha dialog being closed)
        // sets this back to true so the next call is accepted.
        m_bTryloginover = false;
        lastptwebqqhash = "";
        attemptretrytimes++;

        DebugToast("准备登录");
        // Already logged in and receiving messages, so no new login is started. The counter has
        // still advanced and the round stays marked as running.
        if (bStartedService && bStopReceiveMsg==false) {
            DebugToast("bStartedService为true，返回");
            return;
        }
        m_readgroupover=false;
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mQQstr = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(mPassword) && !isPasswordValid(mPassword)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid QQ number.
        if (TextUtils.isEmpty(mQQstr)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isQQValid(mQQstr)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The random value lies in 0..32677 and fills the r parameter of the check request.
            int randdd=(int)(Math.random()*32678);
            // A doubled %% becomes a single % after formatting, so u1 keeps its URL-encoded form.
            String url=String.format ("https://ssl.ptlogin2.qq.com/check?pt_tea=1&uin=%s&appid=501004106&js_ver=10118&js_type=0&login_sig=3w7ek7oQbOzdtCFW92wOacUgeAdjIs1WhLwIVjn-sz4PAGVrnuRdSPPLmf9hRnQl&u1=http%%3A%%2F%%2Fw.qq.com%%2Fproxy.html&r=%s"
                    ,mQQstr, randdd);
            // Sends the current cookie text with mode 1. The reply goes to mUIHandler, not back to
            // this method.
            Thread th =new Thread(new templateThread(url,"", mycookies.toString(), 1, mUIHandler));


            th.start();
            DebugToast("checking");
        }
    }

    @Override
    public void onFragmentInteraction(String uri)
    {
        StringBuilder resulturi = new StringBuilder(uri);
        // When this returns true, resulturi holds the chosen file name.
        if (jvfunction.TrimLeftOrRight(resulturi, TitleFragment.class.getSimpleName(), true) == true)//导入文本
        {
            String m_selectfilename = resulturi.toString();
            try {
                // The imported file is merged into m_map and saved to the reply file. The reply
                // file is then read back, so m_map matches what was written.
                ReadMapFile(m_selectfilename, null, m_map);
                WriteMapFile(m_map, replyfilename);
                ReadMapFile(replyfilename, null, m_map);
                m_map.size();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRtVcode(String uri) {
        // "close" means the captcha dialog was dismissed. The round is ended so a new login can be
        // started.
        if (uri.equals("close"))
        {
           m_bTryloginover = true;
           bNotShowingCaptcha = true;
           bStopReceiveMsg = true;
        }
        else {
            // Any other value is the captcha code the user typed, and login continues with it.
            SwitchFragment(3);
            m_verifycode = uri;
            LoginQQ();
        }
    }

    public final class DemoJavaScriptInterface
    {
        @JavascriptInterface
        public void toastMessage (String message)
        {
            // JavaScript calls arrive on a WebView background thread, so the work is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is the encrypted password returned by getEncryption.
                    rtPassword=message;
                    String fvsession = m_ptvfsessionstr.toString();
                    // If no verify session is stored, one is taken from GetSkey. If GetSkey yields
                    // nothing, verifysessionhash is used.
                    if (fvsession.isEmpty()) {
                        StringBuilder fvsessionb = new StringBuilder();
                        GetSkey(skeyvalue, ptwebqqhash, verifysessionhash, fvsessionb);
                        if (fvsessionb.length()==0)
                            fvsession=verifysessionhash.toString();
                        else
                            fvsession=fvsessionb.toString();
                    }

                    String processpath = String.format("https://ssl.ptlogin2.qq.com/login?u=%s&p=%s&verifycode=%s&webqq_type=10&remember_uin=1&login2qq=1&aid=501004106&u1=http%%3A%%2F%%2Fweb.qq.com%%2Floginproxy.html%%3Flogin2qq%%3D1%%26webqq_type%%3D10&h=1&pttype=1&ptredirect=0&ptlang=2052&daid=164&from_ui=1&dumy=&fp=loginerroralert&action=1-16-24797&mibao_css=m_webqq&t=1&g=1&js_type=0&js_ver=10037&login_sig=oWK*7T6yIIVgwTw3*MLCo60xpQQXcMyrkd*DrPGHAgrapm8ZKMuPpmM2Z3tKUfPf&pt_randsalt=0&pt_vcode_v1=0&pt_verifysession_v1=%s"
                            , mQQstr, rtPassword, m_verifycode,
                            fvsession);

                    //use thread to download web pages because Android not allow in main UI thread
                    Thread th =new Thread(new templateThread( processpath,"", mycookies.toString(), 2, mUIHandler));
                    // Mode 2 marks this as the login request for the handler.
                    th.start();
                }
            });
        }
    }

    /**
     * The password is encrypted by the local page. Its result comes back through
     * control.toastMessage.
     */
    public void GetQQPostPassword(final String password,final String hashcode, final String verifycode, StringBuilder rtP)
    {
        final WebView myWebView= (WebView)findViewById(R.id.mywebView);

        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebChromeClient(new WebChromeClient(){});

        // customize your WebViewClient
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // getEncryption exists only after the page has loaded, so it is called from
                // onPageFinished.
                testMethod(myWebView,password,mQQstr, verifycode);
            }
        });
        // The interface must be added before loadUrl so the page can see "control".
        myWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "control");//this "control" will be seen by javascript, then you could use control.methodname
        myWebView.loadUrl("file:///android_asset/tettt.html");
        myWebView.setVisibility(View.INVISIBLE);
    }
    void testMethod(WebView webView,String password,String mqqstr, String verifycode)
    {
        // Backslashes and double quotes are escaped so a password containing them cannot end the
        // string literal early.
        String call = "javascript:getEncryption(\"" + escapeJsString(password) + "\",\"" + escapeJsString(mqqstr) + "\",\"" + escapeJsString(verifycode) + "\",\"" + "" +
                "\")";
        webView.loadUrl(call);
    }

    // escape a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value)
    {
        // A null value stays null, and string concatenation then writes the word null into the
        // call.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    private boolean isQQValid(String qqnum) {
        // Numbers below 10000 are rejected.
        return jvfunction.str2Long(qqnum)>=10000;
    }
    private boolean isPasswordValid(String password) {
        // A password needs at least 5 characters.
        return password.length() > 4;
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_tab_list, menu);
        return true;
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(receiver);//要解注册广播
        bExit = true;
        bStopReceiveMsg = true;

        NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (null != manager)
            manager.cancel(10244321);

        DebugToast("onDestroy");
        if (m_logbw != null) try {
            m_logbw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // With the service running, ClearAndStopService(true) handles the shutdown. Otherwise
            // data is saved and the activity finishes here.
            bWantexit = true;
            if (bStartedService)
                ClearAndStopService(true);
            else {
                SaveAlldata();
                finish();
            }
            isProgramExit = true;
            return true;
        }  else if (id== R.id.action_quitqq)
        {
            // Quitting the account keeps the activity open. Group reading is marked as not done so
            // the next login reads the groups again.
            m_readgroupover = false;
            ClearAndStopService(false);
            bManualLogined=false;
        }
        else if (id == R.id.action_importtxt)
        {
            // This expects a fragment registered under the tag "title".
            TitleFragment maintitlefragment=(TitleFragment)getSupportFragmentManager().findFragmentByTag("title");
            maintitlefragment.ClickImport();
        }
        return super.onOptionsItemSelected(item);
    }
}
