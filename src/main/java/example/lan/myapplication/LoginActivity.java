package example.lan.myapplication;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener,TitleFragment.OnFragmentInteractionListener,Login2Fragment.OnFragmentInteractionListener,CaptchaShow.OnRtVcodeListener{

    private String m_psessionstr;
    private String m_verifycode;
    public  static String g_ownqqnum;
    private String m_passhashcode;
    private String mQQstr;
    private String mPassword,rtPassword;
    private EditText mPasswordView;
    private TextView mEmailView;
    private Button mEmailSignInButton;
    public static final int clientID=123987125;
    private MyReceiver receiver;
    public static int retrytimes;
    static long m_lastretrylogin_time;
    final int REQUEST_CODE_01 = 1024;
    int fullinittime=0;
    public static StringBuffer mycookies=new StringBuffer();
    static boolean m_bDebuging=false;
    boolean bQuitted=true;

    boolean m_bTryloginover = true;
    int attemptretrytimes=0;
    boolean importnottipsfirst=true;

    public static UIHandler mUIHandler;
    public static boolean isProgramExit = false;

    StringBuilder skeyvalue=new StringBuilder();
    StringBuilder ptwebqqhash=new StringBuilder();
    String lastptwebqqhash="";
    StringBuilder verifysessionhash=new StringBuilder();
    StringBuilder m_ptvfsessionstr=new StringBuilder();
    StringBuilder vfwebqqstr=new StringBuilder();
    StringBuilder psessionidstr=new StringBuilder();
    boolean bWantexit=false;

    public  boolean bSetting = false;
    public   boolean bNoneedverify=true;
    public boolean bSavePassword,bAutologin,bMustPrefixTxt,bStoptalk,bOpenWebReply,bForbiddenprivate,bOnlyfriendprivate;
    private List<MsgItem> items = new Vector<MsgItem>();
    BufferedWriter m_logbw=null;
    StringBuilder imgkeystr=new StringBuilder();

    StringBuilder imgsigstr=new StringBuilder();
    public String m_lastfragmentname;
    public String m_capcdcode;

    boolean m_readgroupover=false;

    final String db_ownerliststr="ownerliststr";
    final String db_badwordstr="badwordstr";

    protected final String db_namepwdlist="namepwdlist";
    protected final String db_lastname="lastname";
    protected final String db_lastpassword="lastpassword";
    protected final String db_remember="remember";
    protected final String db_autologin="autologin";
    protected final String db_mustprefix="mustprefix";
    protected final String db_stoptalk="stoptalk";
    protected final String db_openWebReply="openWebReply";
    protected final String db_forbiddenprivate="forbiddenprivate";
    protected final String db_onlyfriendprivate="onlyfriendprivate";


    protected final String db_selectgrouplist="selectgrouplist";

    protected final String db_g_group_request_method="group_request_method";
    protected final String db_g_pinstr="g_pinstr";
    protected final String db_g_rejectstr="g_rejectstr";

    private Set<Long> m_selectgrouplistset=new HashSet<Long>();
    private boolean  bSelectAll=false;
    private String m_selectgroupliststr;
    private Map<String,String> m_userpwdmap;
    private String replyfilename;

    final Object m_badwordsetObject=new Object();
    final Object m_ownerqqsetObject=new Object();

    boolean bNotyetRetryLogin=true;
    boolean bHaveaction=false;
    String m_lastactionstr="";
    boolean bExit=false;
    boolean bMonitorThreadflag=false;
    boolean bManualLogined=false;
    boolean bNotShowingCaptcha=true;
    int regetgrouptimes=0;
    Object m_UinRealNumObject=new Object();
    Map<Long,Long> m_UinRealNumMap=new HashMap<Long,Long>();

    private Map<Long,String> m_GRealNumNamemap;
    private Map<Long,Long> m_GidGcodemap;
    private Map<Long,String> m_GidNamemap;
    private Map<Long,Long> m_GidRealNummap;

    RecMsgArrayAdapter adapter;
    ListView lv;
    ProgressDialog progressDialog;
    protected DataHelper helper;
    protected Button groupbutton;
    protected Button settingbutton;
    protected CheckBox rememberbox;
    protected CheckBox autologinbox;
    protected CheckBox prefixtextbox;
    protected CheckBox stoptalkbox;
    protected CheckBox openwebreplybox;
    protected CheckBox forbiddenprivatebox;
    protected CheckBox onlyfriendprivatebox;
    EditText badwordview;
    EditText ownerview;
    EditText pinstredit;
    EditText rejectstredit;
    RadioGroup radiopassGroupbox;
    RadioButton noactionradiobt;
    RadioButton passradiobt;
    RadioButton rejectradiobt;

    void TranslateUbuffer(String orgbuf,StringBuilder newbuf)
    {
        int len=orgbuf.length();
        len=Math.min(20*1024, len);
        for(int i=0; i<len; i++)
        {
            // The i<len-1 check keeps charAt(i+1) inside the string when the last character is a
            // backslash.
            if(orgbuf.charAt(i)=='\\'&&i<len-1&&orgbuf.charAt(i+1)=='u')
            {
                char[] bufhex=new char[4];
                int lenhex=0;
                for(int j=0; j<4; j++)
                {
                    // Hex digits are gathered only while they stay inside len and before the next
                    // backslash.
                    if((i+2+j)<len&&orgbuf.charAt(i+2+j)!='\\')
                        bufhex[lenhex++]=orgbuf.charAt(i+2+j);
                }
                newbuf.append((char)Integer.parseInt(new String(bufhex), 16));
                // Adding 5 here and 1 in the loop header skips all six characters of the escape.
                i+=5;
            }
            else
                newbuf.append(orgbuf.charAt(i));
        }
    }

    void analyzeretcontent(String source,StringBuilder mycontentstr)
    {
        StringBuilder rtmatchstr=new StringBuilder();
        String expressstr=String.format("(?<=\\}\\],\").+(?=\")");
        boolean bGetmatch=jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, false);
        String tempstr;
        if(bGetmatch)
        {
            tempstr=rtmatchstr.toString();
            StringBuilder newbuf=new StringBuilder();
            TranslateUbuffer(tempstr,newbuf);
            mycontentstr.replace(0, mycontentstr.length(), newbuf.toString());
        }
        else
        {
            // In this second pattern the lookbehind ends at "}]", so the result still starts with
            // ",[".
            expressstr=String.format("(?<=\\}\\]),\\[.+(?=\")");
            if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, false))
            {
                tempstr=rtmatchstr.toString();
                StringBuilder newbuf=new StringBuilder();
                TranslateUbuffer(tempstr,newbuf);
                mycontentstr.replace(0, mycontentstr.length(), newbuf.toString());
            }
        }
    }
    /**
     * Fills myqqretdata from one JSON message by running a separate regex for each field. A field
     * whose key is missing keeps the value it already had, so callers should pass a fresh object
     * for each message.
     */
    void analyzeMessage(String source,qqretdata myqqretdata)
    {
        StringBuilder rtmatchstr=new StringBuilder();
        String tempstr;
        String expressstr=String.format("(?<=\"retcode\":)\\d+\\b");
        boolean bGetmatch=jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true);
        if(bGetmatch)
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.retcode=Integer.parseInt(tempstr);
        }

        // The lazy match stops at the first "]}}", which limits it to the content array. That
        // array is then reduced to plain text by analyzeretcontent.
        expressstr=String.format("(?<=\"content\":\\[).+?(?=\\]\\}\\})");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            StringBuilder buildtempstr=new StringBuilder();
            analyzeretcontent(tempstr,buildtempstr);
            tempstr=buildtempstr.toString();
            tempstr=tempstr.trim();

            StringBuilder midbdstr=new StringBuilder(tempstr);
            jvfunction.TrimLeftOrRight(midbdstr, "\\r", true);
            jvfunction.TrimLeftOrRight(midbdstr, "\\r", false);


            myqqretdata.Content=midbdstr.toString();
        }
        else
        {
            // Used when there is no content array. Takes the text of a "msg" field instead.
            expressstr=String.format("(?<=\"msg\":\").+?(?=\")");
            if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
            {
                tempstr=rtmatchstr.toString();
                StringBuilder newbuf=new StringBuilder();
                TranslateUbuffer(tempstr,newbuf);
                tempstr=newbuf.toString();
                tempstr=tempstr.trim();

                StringBuilder midbdstr=new StringBuilder(tempstr);
                jvfunction.TrimLeftOrRight(midbdstr, "\\r", true);
                jvfunction.TrimLeftOrRight(midbdstr, "\\r", false);


                myqqretdata.Content=midbdstr.toString();
            }
        }
        // The type and mode patterns must be followed by a quote and a comma. A string value that
        // closes its object with "}" does not match.
        expressstr=String.format("(?<=\"type\":\").+?(?=\",)");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.typestr=tempstr;
        }

        expressstr=String.format("(?<=\"account\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.account=Long.parseLong(tempstr);
        }
        expressstr=String.format("(?<=\"request_uin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.request_uin=Long.parseLong(tempstr);
        }

        expressstr=String.format("(?<=\"from_uin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.FromUin=Long.parseLong(tempstr);
        }
        expressstr=String.format("(?<=\"to_uin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.ToUin=Long.parseLong(tempstr);
        }
        // If there is no lc_id, session_id fills the same field.
        expressstr=String.format("(?<=\"lc_id\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.lc_id=Integer.parseInt(tempstr);
        }
        else
        {
            expressstr=String.format("(?<=\"session_id\":)\\d+\\b");
            if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
            {
                tempstr=rtmatchstr.toString();
                myqqretdata.lc_id=Integer.parseInt(tempstr);
            }
        }
        expressstr=String.format("(?<=\"mode\":\").+?(?=\",)");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.mode=tempstr;
        }

        // If there is no file_name, the first "name" string fills the same field.
        expressstr=String.format("(?<=\"file_name\":\").+?(?=\",)");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            StringBuilder newbuf=new StringBuilder();
            TranslateUbuffer(tempstr,newbuf);
            myqqretdata.file_name=newbuf.toString();
        }
        else
        {
            expressstr=String.format("(?<=\"name\":\").+?(?=\",)");
            if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
            {
                tempstr=rtmatchstr.toString();
                StringBuilder newbuf=new StringBuilder();
                TranslateUbuffer(tempstr,newbuf);
                myqqretdata.file_name=newbuf.toString();
            }
        }
        expressstr=String.format("(?<=\"msg_id\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.MsgId=Long.parseLong(tempstr);
        }
        expressstr=String.format("(?<=\"msg_id2\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.MsgId2=Long.parseLong(tempstr);
        }
        expressstr=String.format("(?<=\"msg_type\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.MsgType=Integer.parseInt(tempstr);
        }
        expressstr=String.format("(?<=\"reply_ip\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.ReplyIp=Long.parseLong(tempstr);
        }
        // The value is in epoch seconds. It is cast to long before multiplying so that values past
        // about 2147483 cannot overflow int. It is then shown as HH:mm:ss in GMT+8. Example: Time
        // 0 gives "08:00:00".
        expressstr=String.format("(?<=\"time\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.Time=Integer.parseInt(tempstr);
            long mutitime=(long)myqqretdata.Time*1000;
            Date d=new Date(mutitime);
            SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
            TimeZone tz=TimeZone.getTimeZone("GMT+8");
            sdf.setTimeZone(tz);
            myqqretdata.Timestr=sdf.format(d);
        }
        expressstr=String.format("(?<=\"group_code\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.GroupCode=Long.parseLong(tempstr);
        }
        // The lookbehind needs a quote before id, so keys such as "msg_id" or "lc_id" cannot match
        // here.
        expressstr=String.format("(?<=\"id\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.GroupID=Long.parseLong(tempstr);
        }
        expressstr=String.format("(?<=\"service_type\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.service_type=Integer.parseInt(tempstr);
        }
        expressstr=String.format("(?<=\"ruin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.RealUin=Long.parseLong(tempstr);
        }
        expressstr=String.format("(?<=\"send_uin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.SendUin=Long.parseLong(tempstr);
        }

        expressstr=String.format("(?<=\"seq\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.Seq=Integer.parseInt(tempstr);
        }
    }

    static String g_receivemsgdata;
    static boolean bStopReceiveMsg=false;
    static int g_Receive_times=0;
    public static boolean bStartedService=false;
    static boolean g_bChangedreplymap=false;
    public static boolean g_nodatasotoslow=false;
    static int mymsgid=63040018;


    int g_group_request_method;
    int m_myg_tk;

    String m_ownerliststr;
    Set<Long> m_ownerqqset;
    String m_badwordstr;
    Set<String> m_badwordset;
    /**
     * Static and concurrent, so every instance and thread shares this one map.
     */
    public static  Map<String, Set<String>>  m_map=new ConcurrentHashMap<String, Set<String>>();

    public static KeepHashMap<Long,Item>  g_items;

    String g_pinstr,g_rejectstr;
    public  static Map<Long,Long>  m_RealGidNummap=new HashMap<Long,Long>();


    /**
     * Reads one writeUTF-framed string at a time from socket and prints it. The stream is a 2-byte
     * length followed by modified UTF-8. An IOException is printed and the loop goes on; only an
     * unchecked exception ends the thread.
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    InputStream in = socket.getInputStream();
                    DataInputStream din = new DataInputStream(in);
                    String readUTF = din.readUTF();
                    System.out.println("Server Send Message: "+readUTF);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Socket socket = null;

    public void start() throws IOException {
        // socket must be set before ReceiveThread starts, because that thread reads the field.
        socket = new Socket(InetAddress.getByName("127.0.0.1"), 7788);
        new ReceiveThread().start();
        System.out.println("Client start ....\n" +
                "Please input message : ");
        // Scanner.next() returns whitespace-separated tokens, so each word of a typed line is sent
        // as its own writeUTF frame. This loop blocks the calling thread and has no exit.
        while (true) {
            Scanner scaner = new Scanner(System.in);
            String next = scaner.next();
            OutputStream out = socket.getOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeUTF(next);
            dout.flush();
        }
    }
}
