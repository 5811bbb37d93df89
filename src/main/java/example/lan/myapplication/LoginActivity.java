/*
 * Runs a chat robot for one account of a web chat service inside a single activity. Login is a
 * chain of HTTP steps started by attemptLogin: each worker thread posts its reply to UIHandler
 * under a numeric code, and each handler case starts the next step, with a captcha fragment and a
 * hidden WebView that computes the password value fitted in where needed; a successful login
 * starts the ReceiveMsg service and reads the group list. Poll results arrive as broadcasts in
 * MyReceiver, are cut by regular expressions into qqretdata records, filtered by the settings
 * flags and the chosen groups, and passed to SendMsgBack, which picks an answer on its own thread
 * and sends it back. The cookie buffer, the session strings, the id maps and the static
 * ask-to-answers map are shared between the main thread and these workers, and settings and the
 * answer file are saved through DataHelper and a tab-separated text file.
 */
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
import java.util.regex.Pattern;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener,TitleFragment.OnFragmentInteractionListener,Login2Fragment.OnFragmentInteractionListener,CaptchaShow.OnRtVcodeListener{

    /**
     * Session id sent with every chat send; copied from psessionidstr when the login2 reply is
     * handled in UIHandler case 4.
     */
    private String m_psessionstr;
    /**
     * Verify code parsed from the check reply by NoneedVerify, or the text typed into the captcha
     * fragment through onRtVcode; it goes to the password script and into the login request.
     */
    private String m_verifycode;
    /**
     * Account number of the running session, copied from mQQstr in LoginQQ and reported by
     * WaitToFinish; static, so it can be read without an activity reference.
     */
    public  static String g_ownqqnum;
    /**
     * Parsed from the check reply by NoneedVerify and handed on by LoginQQ.
     */
    private String m_passhashcode;
    /**
     * Account number as typed; refreshed from the form on every accepted attemptLogin, and the key
     * under which SavePassword stores the password.
     */
    private String mQQstr;
    /**
     * mPassword is the plain form text; rtPassword is the value the bundled script returns through
     * DemoJavaScriptInterface, and only rtPassword goes into the login request.
     */
    private String mPassword,rtPassword;
    private EditText mPasswordView;
    private TextView mQQView;
    private Button mQQSignInButton;
    /**
     * Fixed client id placed in every channel request, in the logout call and in the poll body
     * built at login.
     */
    public static final int clientID=123987125;
    private MyReceiver receiver;
    /**
     * Counts poll results that came back with no data; MyReceiver resets it whenever data arrives
     * and forces a relogin once it reaches 3000.
     */
    public static int retrytimes;
    /**
     * Time in milliseconds of the last login or relogin; MyReceiver ignores kick or drop notices
     * that come within 180 seconds of it.
     */
    static long m_lastretrylogin_time;
    final int REQUEST_CODE_01 = 1024;
    /**
     * Login time in whole seconds; MyReceiver skips messages stamped before it during the first
     * 180 seconds after login.
     */
    int fullinittime=0;
    /**
     * Cookies of the session, appended from every reply that carries any and cleared on logout or
     * a full relogin. Threads get a string copy taken when they start, so cookies added later
     * don't reach a request already running.
     */
    public static StringBuffer mycookies=new StringBuffer();
    /**
     * Turned on by entering 123456789 in the account or join-pin field; it enables the log file,
     * DebugToast and the status messages 58 and 59. Static, so it stays on across activity
     * instances in one process.
     */
    static boolean m_bDebuging=false;
    /**
     * False from a successful login until the logout reply arrives in UIHandler case 66;
     * WaitToFinish polls it before closing the activity.
     */
    boolean bQuitted=true;

    /**
     * Round guard for attemptLogin: false while a login round is in flight. LoginQQ, a form error
     * and a closed captcha reopen it.
     */
    boolean m_bTryloginover = true;
    /**
     * Counts every attemptLogin call; while a round is in flight only calls where it stands at 2,
     * 5, 8 and so on get through.
     */
    int attemptretrytimes=0;
    /**
     * Makes ReadMapFile skip its success toast the first time it reloads a map that already held
     * entries.
     */
    boolean importnottipsfirst=true;

    /**
     * Created in FindViewAndBandListener; every worker thread of this class reports to it by
     * message code, so it must exist before any request starts.
     */
    public static UIHandler mUIHandler;
    /**
     * Set when the user picks the exit menu item.
     */
    public static boolean isProgramExit = false;

    /**
     * Cookie values pulled out by GetSkey; each builder is kept as one object and updated in
     * place, so code holding the reference sees the latest value.
     */
    StringBuilder skeyvalue=new StringBuilder();
    StringBuilder ptwebqqhash=new StringBuilder();
    /**
     * Cleared at the start of each login attempt and set from the "p" field of a reply with
     * retcode 116.
     */
    String lastptwebqqhash="";
    StringBuilder verifysessionhash=new StringBuilder();
    StringBuilder m_ptvfsessionstr=new StringBuilder();
    StringBuilder vfwebqqstr=new StringBuilder();
    StringBuilder psessionidstr=new StringBuilder();
    /**
     * Set by the exit menu item; retryLogin and the pause notification both stop once it is true.
     */
    boolean bWantexit=false;

    /**
     * True only while the settings fragment is shown through SwitchFragment(4); the back key then
     * returns to the last main view instead of leaving.
     */
    public  boolean bSetting = false;
    /**
     * Result of the last account check: true means no captcha was asked for. retryLogin uses it to
     * choose between a full new login and repeating only the login2 step with the cookies it
     * holds.
     */
    public   boolean bNoneedverify=true;
    /**
     * Settings mirrored by the checkboxes and the admin chat commands and saved by SaveAlldata.
     * bMustPrefixTxt makes group messages need a leading '#', bStoptalk silences chat replies, and
     * the two private flags limit replies to groups only or to private chat only.
     */
    public boolean bSavePassword,bAutologin,bMustPrefixTxt,bStoptalk,bOpenWebReply,bForbiddenprivate,bOnlyfriendprivate;
    /**
     * Backs the list adapter; AddoneItem adds rows in pairs, message then answer, and empties it
     * once it holds 100 rows.
     */
    private List<MsgItem> items = new Vector<MsgItem>();
    /**
     * Debug log, opened in append mode only when debugging is on and closed in onDestroy.
     */
    BufferedWriter m_logbw=null;
    /**
     * Cleared at the start of each login2 step.
     */
    StringBuilder imgkeystr=new StringBuilder();

    StringBuilder imgsigstr=new StringBuilder();
    /**
     * Either "login" or "title", set by SwitchFragment(0) and (1); SwitchFragment(5) reads it to
     * restore the view that was showing before the settings.
     */
    public String m_lastfragmentname;
    /**
     * Captcha value parsed by NoneedVerify and handed to the captcha fragment.
     */
    public String m_capcdcode;

    /**
     * True only after the group list has been read in UIHandler case 5; until then MyReceiver
     * discards every broadcast.
     */
    boolean m_readgroupover=false;

    /**
     * Storage key names. SaveAlldata and FindViewAndBandListener write the same names as string
     * literals, so a renamed key has to be changed in all three places.
     */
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


    /**
     * Key for the saved group selection text held in m_selectgroupliststr.
     */
    protected final String db_selectgrouplist="selectgrouplist";

    /**
     * Keys for the join-request method, the pin and the reject reason.
     */
    protected final String db_g_group_request_method="group_request_method";
    protected final String db_g_pinstr="g_pinstr";
    protected final String db_g_rejectstr="g_rejectstr";

    /**
     * Real group numbers chosen for chat, parsed from m_selectgroupliststr by Syn2SelectSet;
     * MyReceiver consults it only while g_items is null.
     */
    private Set<Long> m_selectgrouplistset=new HashSet<Long>();
    /**
     * Set by OnGroupList when no selection was ever saved, so every row starts checked.
     */
    private boolean  bSelectAll=false;
    /**
     * Saved group selection: the word none means no choice was ever saved and every group is
     * answered; otherwise real numbers joined by ';', where an empty string leaves every known
     * group out.
     */
    private String m_selectgroupliststr;
    /**
     * Account number to reversibly encoded password, parsed from the stored name=value; list with
     * getCookieMapByStr and written back in that form by SaveAlldata.
     */
    private Map<String,String> m_userpwdmap;
    /**
     * Path of the answer file, taken from OpenFileDialog.selfpath by LoadFileAndOther.
     */
    private String replyfilename;

    /**
     * Locks for swapping m_badwordset and m_ownerqqset in TestAdminCmd; the sets are replaced
     * whole rather than changed in place.
     */
    final Object m_badwordsetObject=new Object();
    final Object m_ownerqqsetObject=new Object();

    /**
     * Lets only the first kick or drop notice after a login start a relogin; UIHandler case 4 sets
     * it back to true on success.
     */
    boolean bNotyetRetryLogin=true;
    /**
     * Set by MyReceiver for every poll item except status 7 and on the long empty-poll path, and
     * cleared by the watchdog on each ten-second tick, so it means that something happened during
     * the last tick.
     */
    boolean bHaveaction=false;
    /**
     * Debug text of the last poll item, shown and then cleared by the watchdog thread.
     */
    String m_lastactionstr="";
    /**
     * Ends the watchdog loop; set in onDestroy and by message 55, and also read by restartprocess.
     */
    boolean bExit=false;
    /**
     * Keeps MonitorNoResponse to one thread per activity.
     */
    boolean bMonitorThreadflag=false;
    /**
     * The watchdog only triggers a relogin when this is set; a successful login or the automatic
     * login in onCreate sets it and the log-out menu item clears it.
     */
    boolean bManualLogined=false;
    /**
     * False while the captcha fragment is up; that holds retryLogin, the back-key exit and the
     * watchdog counter.
     */
    boolean bNotShowingCaptcha=true;
    /**
     * Retries of the group list after an empty result; UIHandler case 5 restarts the process after
     * two retries.
     */
    int regetgrouptimes=0;
    Object m_UinRealNumObject=new Object();
    /**
     * Cache of temporary sender ids to real account numbers for GetRealQQnumber, guarded by
     * m_UinRealNumObject; zero results are never stored.
     */
    Map<Long,Long> m_UinRealNumMap=new HashMap<Long,Long>();

    /**
     * Group maps rebuilt by EnumGroupInfo: real group number to name, internal group id to group
     * code, to name and to real number; GetRealQQnumber needs the group-code map for group
     * lookups.
     */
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
        // Text past 20480 characters is not copied, so the output of a longer message ends there.
        len=Math.min(20*1024, len);
        for(int i=0; i<len; i++)
        {
            // An escaped backslash is copied as it is, so a u after it stays text. A backslash-u
            // escape is decoded only when its four hex digits lie inside len; else it stays text.
            if(orgbuf.charAt(i)=='\\'&&i<len-1&&orgbuf.charAt(i+1)=='\\')
            {
                newbuf.append("\\\\");
                i++;
            }
            else if(orgbuf.charAt(i)=='\\'&&i<len-5&&orgbuf.charAt(i+1)=='u'&&orgbuf.substring(i+2,i+6).matches("[0-9a-fA-F]{4}"))
            {
                char[] bufhex=new char[4];
                int lenhex=0;
                // The hex check above already proved all four digits are present and inside len,
                // so this loop copies each of them and lenhex ends at 4.
                for(int j=0; j<4; j++)
                {
                    if((i+2+j)<len&&orgbuf.charAt(i+2+j)!='\\')
                        bufhex[lenhex++]=orgbuf.charAt(i+2+j);
                }
                // The four digits are read as base 16 into one char; adding 5 here and the loop's
                // own increment step over all six characters of the escape.
                newbuf.append((char)Integer.parseInt(new String(bufhex), 16));
                i+=5;
            }
            else
                newbuf.append(orgbuf.charAt(i));
        }
    }

    /**
     * Pulls the plain text out of a content array and, when found, replaces mycontentstr with it
     * after decoding escapes; with no match mycontentstr is left as it was. The first pattern
     * takes everything after the end of the font block, a }], followed by a quote, up to the last
     * quote in the source, since .+ is greedy.
     */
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
            // Fallback when the text after the font block does not start with a quote, for example
            // when the next element is another array such as a face; the match then starts at the
            // ,[ that follows }] and also runs to the last quote.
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
     * Fills one qqretdata from the raw text of one poll item by running a separate lookbehind
     * pattern per field; a field whose pattern finds nothing keeps the default from the qqretdata
     * constructor. Each lookbehind includes the opening quote of the key, so the "id" pattern does
     * not fire inside "msg_id".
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

        // The content array ends at the first ]}}, the close of the value object, so the
        // non-greedy match stops there and analyzeretcontent then takes the text part out of it.
        expressstr=String.format("(?<=\"content\":\\[).+?(?=\\]\\}\\})");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            StringBuilder buildtempstr=new StringBuilder();
            analyzeretcontent(tempstr,buildtempstr);
            tempstr=buildtempstr.toString();
            tempstr=tempstr.trim();

            StringBuilder midbdstr=new StringBuilder(tempstr);
            // The two calls, passing true and then false, trim the escaped text backslash-r at the
            // ends; here it is still the two characters, not a real carriage return.
            jvfunction.TrimLeftOrRight(midbdstr, "\\r", true);
            jvfunction.TrimLeftOrRight(midbdstr, "\\r", false);


            myqqretdata.Content=midbdstr.toString();
        }
        else
        {
            // Records without a content array, such as system notices, carry their text in a "msg"
            // field, which is decoded the same way.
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
        // The pattern needs a following quote and comma, so a type that is the last field of its
        // object is not picked up.
        expressstr=String.format("(?<=\"type\":\").+?(?=\",)");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.typestr=tempstr;
        }

        // Numeric fields are parsed only from a run of digits ending at a word boundary, so a
        // quoted value does not match.
        expressstr=String.format("(?<=\"account\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.account=Long.parseLong(tempstr);
        }
        // For join requests this is the account asking to join; MyReceiver passes it back in the
        // accept or reject call.
        expressstr=String.format("(?<=\"request_uin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.request_uin=Long.parseLong(tempstr);
        }

        // For group messages FromUin is the internal group id and SendUin the member; for private
        // messages FromUin is the sender.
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
        // Session messages may carry session_id in place of lc_id; either one lands in lc_id.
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

        // File notices use file_name, or name where that is absent; both are escape-decoded.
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
        // Time is seconds since the epoch; it is widened to long before the multiply, since a
        // current value times 1000 overflows an int. Timestr is formatted in UTC+8, so a Time of 0
        // gives 08:00:00.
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
        // GroupID is filled only from a key spelled exactly "id"; keys that merely end in id are
        // skipped by the lookbehind.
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
        // Kept in RealUin for any caller that needs the real number carried in the item.
        expressstr=String.format("(?<=\"ruin\":)\\d+\\b");
        if(jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true))
        {
            tempstr=rtmatchstr.toString();
            myqqretdata.RealUin=Long.parseLong(tempstr);
        }
        // For group messages this is the member who wrote, used as the sender when replying and
        // checking bad words.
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

    /**
     * Poll request body built in UIHandler case 4: the URL-encoded JSON with clientid and
     * psessionid, prefixed with r=.
     */
    static String g_receivemsgdata;
    /**
     * When true, MyReceiver drops every broadcast; logout, relogin and start-up set it, and case 4
     * and the group-list read clear it.
     */
    static boolean bStopReceiveMsg=false;
    /**
     * Counts every broadcast received, including dropped ones.
     */
    static int g_Receive_times=0;
    /**
     * Guards startService so the receive service is started once; it is cleared when the service
     * is stopped.
     */
    public static boolean bStartedService=false;
    /**
     * Set by AddAskAndAnswer and cleared by SaveDataImmediate once the answer file has been
     * written.
     */
    static boolean g_bChangedreplymap=false;
    /**
     * Set when a poll brought no data and cleared when one does.
     */
    public static boolean g_nodatasotoslow=false;
    /**
     * Message counter placed in the msg_id of each outgoing chat message and increased once per
     * send.
     */
    static int mymsgid=63040018;


    /**
     * How join requests are handled: 0 ignores them, 1 accepts them when the pin matches or no pin
     * is set, 2 rejects them; the stored default is 1.
     */
    int g_group_request_method;
    /**
     * Token derived from the skey cookie by Getg_tkfromskey and sent as bkn with group kick and
     * mute calls.
     */
    int m_myg_tk;

    /**
     * Owner numbers as text and as the parsed set; the set decides who may run admin commands and
     * who can't be kicked, muted or punished for bad words.
     */
    String m_ownerliststr;
    Set<Long> m_ownerqqset;
    /**
     * Bad words as text and as the parsed set; IsBadWord looks for each entry as a substring.
     */
    String m_badwordstr;
    Set<String> m_badwordset;
    /**
     * Question text to possible answers, shared by this activity, the reply threads and callers of
     * AddAskAndAnswer; the map is concurrent, while the answer sets inside it are plain HashSets.
     */
    public static  Map<String, Set<String>>  m_map=new ConcurrentHashMap<String, Set<String>>();

    /**
     * Group list model keyed by real group number; null until OnGroupList builds it and set back
     * to null whenever EnumGroupInfo runs. While it exists, MyReceiver and SaveAlldata take the
     * group selection from its checked flags.
     */
    public static KeepHashMap<Long,Item>  g_items;

    /**
     * Pin text a join request must contain to be accepted, and the reason sent with a rejection.
     */
    String g_pinstr,g_rejectstr;
    /**
     * Real group number to internal group id; static and only added to here.
     */
    public  static Map<Long,Long>  m_RealGidNummap=new HashMap<Long,Long>();


    /**
     * Reads one writeUTF-framed string at a time from socket and prints it. The stream is a 2-byte
     * length followed by modified UTF-8. An IOException, such as the server closing the connection,
     * is printed and ends the thread.
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    // DataInputStream adds no buffering of its own, so wrapping the stream again
                    // on each pass loses no bytes between frames.
                    InputStream in = socket.getInputStream();
                    DataInputStream din = new DataInputStream(in);
                    String readUTF = din.readUTF();
                    System.out.println("Server Send Message: "+readUTF);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    private Socket socket = null;

    /**
     * Connects to port 7788 on the loopback address and starts the reader thread before the input
     * loop, so server frames print while this thread waits for typed input.
     */
    public void start() throws IOException {
        socket = new Socket(InetAddress.getByName("127.0.0.1"), 7788);
        new ReceiveThread().start();
        System.out.println("Client start ....\n" +
                "Please input message : ");
        // Scanner.next() returns whitespace-separated tokens, so each word of a typed line is sent
        // as its own writeUTF frame. This loop blocks the calling thread; only an exception, such as
        // the end of input or a failed write, ends it, and the socket is then closed.
        Scanner scaner = new Scanner(System.in);
        try {
            while (true) {
                String next = scaner.next();
                OutputStream out = socket.getOutputStream();
                DataOutputStream dout = new DataOutputStream(out);
                dout.writeUTF(next);
                dout.flush();
            }
        } finally {
            socket.close();
        }
    }


    /**
     * Classifies one poll item: reads poll_type, fills every other field through analyzeMessage,
     * then stores and returns a status code. Message types give 0 to 4, 8 and 9; items without a
     * known poll_type fall back on retcode, so 102 gives 5, the drop codes give 6, 116 gives 8 and
     * anything else 7. An item with no poll_type and retcode 102 keeps polltype "" from the
     * constructor and returns 5.
     */
    int analyzeretdata(String source, qqretdata myqqretdata)
    {
        StringBuilder rtmatchstr = new StringBuilder();
        boolean bGetmatch;
        String expressstr = String.format("(?<=\"poll_type\":\").+?(?=\",)");
        bGetmatch = jvfunction.GetFirstRegMatch(source, expressstr, rtmatchstr, true);
        if(bGetmatch)
        {
            String tempstr = rtmatchstr.toString();
            myqqretdata.polltype = tempstr;
        }
        // analyzeMessage runs before the type check so every status, kicks and join requests
        // included, has its ids and text filled.
        analyzeMessage(source, myqqretdata);
        if(myqqretdata.polltype.equals("kick_message"))
        {
            myqqretdata.rtstatus = 0;
            return 0;
        }
        else if(myqqretdata.polltype.equals("message"))
        {
            myqqretdata.rtstatus = 1;
            return 1;
        }
        else if(myqqretdata.polltype.equals("av_request"))  // 视频邀请
        {
            // A video invitation is handled as a private message, with a fixed text replacing
            // whatever content was parsed.
            myqqretdata.rtstatus = 1;
            myqqretdata.Content = "正向你发起视频";
            return 1;
        }
        else if(myqqretdata.polltype.equals("group_message"))
        {
            myqqretdata.rtstatus = 2;
            return 2;
        }
        else if(myqqretdata.polltype.equals("sess_message"))
        {
            myqqretdata.rtstatus = 3;
            return 3;
        }
        else if(myqqretdata.polltype.equals("file_message")){
            myqqretdata.rtstatus = 8;
            return 8;
        }
        else if(myqqretdata.polltype.equals("filesrv_transfer")){
            myqqretdata.rtstatus = 9;
            return 9;
        }
        else if(myqqretdata.polltype.equals("sys_g_msg") || myqqretdata.polltype.equals("system_message"))
        {
            myqqretdata.rtstatus = 4;
            return 4;
        }
        else
        {
            if(myqqretdata.retcode == 102)
            {
                myqqretdata.rtstatus = 5;
                return 5;
            }
            else if(myqqretdata.retcode == 121 || myqqretdata.retcode == 103
                    || myqqretdata.retcode == 108 || myqqretdata.retcode == 109
                    || myqqretdata.retcode == 114)
            {
                myqqretdata.rtstatus = 6;       //掉线
                return 6;
            }
            else if(myqqretdata.retcode == 116)
            {
                // retcode 116 carries a new value in its "p" field, which is kept in
                // lastptwebqqhash; the raw reply and that value both go to NormalToast.
                StringBuilder rtmatchstr2 = new StringBuilder();
                NormalToast(source);
                String expressstr2 = String.format("(?<=\"p\":\").+?(?=\")");
                bGetmatch = jvfunction.GetFirstRegMatch(source, expressstr2, rtmatchstr2, true);
                if(bGetmatch)
                {
                    String tempstr = rtmatchstr2.toString();
                    lastptwebqqhash = tempstr;
                    NormalToast(lastptwebqqhash);
                }

                myqqretdata.rtstatus = 8;
                return 8;
            }
            else
            {
                myqqretdata.rtstatus = 7;
                return 7;
            }
        }
    }

    /**
     * Asks for the signature needed to message a member privately through a group and copies the
     * "value" field of the reply into sessionsignstr. It returns false, leaving sessionsignstr
     * untouched, when the request gives no bytes or the field is missing. The current time in
     * milliseconds is sent as t, which makes each request URL different.
     */
    boolean GetTempSessionSign(long groupUin, long toUin, StringBuilder sessionsignstr)
    {
        Date d = new Date();
        boolean findregflag;
        String timestr2 = String.format("%d", d.getTime());
        String processpath = String.format("http://d.web2.qq.com/channel/get_c2cmsg_sig2?id=%d&to_uin=%d&service_type=0&clientid=%d&psessionid=%s&t=%s",
                groupUin, toUin, clientID, m_psessionstr, timestr2);
        // webget gets a copy of the shared cookie buffer, so this call leaves mycookies as it was.
        StringBuffer tempbuilder = new StringBuffer(mycookies);
        byte []responseBytes;
        responseBytes = jvfunction.webget(processpath, "", tempbuilder, 20);
        if(responseBytes != null)
        {
            String regexrtvalue = null;
            try {
                regexrtvalue = new String(responseBytes, "UTF-8");
            }catch (Exception e) {
                e.printStackTrace();
            }
            StringBuilder rtregexrtvalue = new StringBuilder();
            String expressstr = String.format("(?<=\"value\":\")\\w+?(?=\")");
            findregflag = jvfunction.GetFirstRegMatch(regexrtvalue, expressstr, rtregexrtvalue, true);
            if(findregflag)
            {
                sessionsignstr.replace(0, sessionsignstr.length(), rtregexrtvalue.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a group-session private message; messages over 102400 characters are dropped without
     * sending. The text must already be escaped by ConvertMsg, because it is placed inside a JSON
     * string that sits in another JSON string.
     */
    void SendSessionqqMsg(long groupuin, long toqq, String msgcontent)
    {
        if(msgcontent.length() > 4 * 25600)
            return ;
        StringBuilder ssessionsignstr = new StringBuilder();
        // The result is not checked; if no signature comes back, group_sig is sent empty.
        GetTempSessionSign(groupuin, toqq, ssessionsignstr);

        String processpath = "http://d.web2.qq.com/channel/send_sess_msg2";

        // Increased before formatting here, while SendGroupqqMsg uses the current value and then
        // increases it; each send still gets its own number.
        mymsgid++;
        String g_fontname = "微软雅黑";//style
        int mycolor = 0x000000;
        int g_fontsize = 12;
        int g_boldflag = 0;

        // The content field is a JSON string that itself holds a JSON array, text followed by a
        // font element, hence the escaped quotes; color 0 prints as 000000 through %06X.
        String rstructstr1 = String.format("{\"to\":%d,\"group_sig\":\"%s\",\"face\":549,\"content\":\"[\\\"%s\\\",[\\\"font\\\"," +
                        "{\\\"name\\\":\\\"%s\\\",\\\"size\\\":\\\"%d\\\",\\\"style\\\":[%d,0,0],\\\"color\\\":\\\"%06X\\\"}]]\"," +
                        "\"msg_id\":%d,\"service_type\":0,\"clientid\":\"%d\",\"psessionid\":\"%s\"}",
                toqq, ssessionsignstr, msgcontent, g_fontname, g_fontsize, g_boldflag, mycolor, mymsgid, clientID, m_psessionstr);
        String rstructstr2 = String.format("&clientid=%d&psessionid=%s", clientID, m_psessionstr);

        // The JSON is URL-encoded and sent as the r form field, followed by clientid and
        // psessionid as plain fields.
        try {
            rstructstr1 = URLEncoder.encode(rstructstr1, "UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }
        rstructstr1 = "r=" + rstructstr1;
        rstructstr1 = rstructstr1 + rstructstr2;

        // The request runs on its own thread and reports under code 22 with the message text
        // attached; UIHandler case 22 compares that text with the exit and restart announcements
        // and acts once they have been sent.
        new Thread(new templateThread(processpath, rstructstr1, mycookies.toString(), msgcontent, 22, mUIHandler)).start();
    }

    /**
     * Sends a group chat message in the same body layout as the private send, with group_uin in
     * place of to; the limit here is 51200 characters.
     */
    void SendGroupqqMsg(long groupuin, String msgcontent)
    {
        if(msgcontent.length() > 4 * 12800)
            return ;
        String processpath = "http://d.web2.qq.com/channel/send_qun_msg2";
        String g_fontname = "微软雅黑";//style
        int mycolor = 0x000000;
        int g_fontsize = 12;
        int g_boldflag = 0;
        String rstructstr1 = String.format("{\"group_uin\":%d,\"content\":\"[\\\"%s\\\",[\\\"font\\\"," +
                        "{\\\"name\\\":\\\"%s\\\",\\\"size\\\":\\\"%d\\\",\\\"style\\\":[%d,0,0],\\\"color\\\":\\\"%06X\\\"}]]\"," +
                        "\"msg_id\":%d,\"clientid\":\"%d\",\"psessionid\":\"%s\"}",
                groupuin, msgcontent, g_fontname, g_fontsize, g_boldflag, mycolor, mymsgid, clientID, m_psessionstr);

        mymsgid++;

        String rstructstr2 = String.format("&clientid=%d&psessionid=%s", clientID, m_psessionstr);
        try {
            rstructstr1 = URLEncoder.encode(rstructstr1, "UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }
        rstructstr1 = "r=" + rstructstr1;
        rstructstr1 = rstructstr1 + rstructstr2;

        Thread th = new Thread(new templateThread(processpath, rstructstr1, mycookies.toString(), msgcontent, 22, mUIHandler));
        th.start();
    }

    /**
     * Escapes msgstr with ConvertMsg and routes it: a non-group message with no group id goes to a
     * friend, a group message to the group, and a non-group message that has a group id becomes a
     * group-session message. An empty result after conversion sends nothing.
     */
    void Send3Msg(String msgstr, long groupuin, long sendqq, boolean qunflag)
    {
        StringBuilder tempnewstr = new StringBuilder();
        ConvertMsg(msgstr, tempnewstr);       //转换一下。。

        String s = tempnewstr.toString();
        if(s.length() != 0)
        {
            if(qunflag == false && groupuin == 0)
                SendqqMsg(sendqq, s);
            else if(qunflag == true)
                SendGroupqqMsg(groupuin, s);
            else
                SendSessionqqMsg(groupuin, sendqq, s);
        }
    }


    /**
     * Sends a friend message in the same layout and with the same 51200-character limit as the
     * group send, with face set to 0.
     */
    void SendqqMsg(long toqq, String msgcontent)
    {
        if(msgcontent.length() > 4 * 12800)
            return ;

        mymsgid++;
        String processpath = "http://d.web2.qq.com/channel/send_buddy_msg2";
        String g_fontname = "微软雅黑";//style
        int mycolor = 0x000000;
        int g_fontsize = 12;
        int g_boldflag = 0;
        String rstructstr1 = String.format("{\"to\":%d,\"face\":0,\"content\":\"[\\\"%s\\\",[\\\"font\\\",{\\\"name\\\":\\\"%s\\\",\\\"size\\\":\\\"%d\\\",\\\"style\\\":[%d,0,0],\\\"color\\\":\\\"%06X\\\"}]]\",\"msg_id\":%d,\"clientid\":\"%d\",\"psessionid\":\"%s\"}",
                toqq, msgcontent, g_fontname, g_fontsize, g_boldflag, mycolor, mymsgid, clientID, m_psessionstr);

        String rstructstr2 = String.format("&clientid=%d&psessionid=%s", clientID, m_psessionstr);
        try {
            rstructstr1 = URLEncoder.encode(rstructstr1, "UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }
        rstructstr1 = "r=" + rstructstr1;
        rstructstr1 = rstructstr1 + rstructstr2;
        Thread th = new Thread(new templateThread(processpath, rstructstr1, mycookies.toString(), msgcontent, 22, mUIHandler));
        th.start();

    }

    /**
     * Splits one poll reply into records. The single retcode of the reply is copied into each
     * record, and an item is taken to run from {"poll_type": to the first }} after it. With no
     * item found the whole reply becomes one record, so the list is never empty; a bare reply with
     * retcode 102 thus yields one record of status 5.
     */
    ArrayList<qqretdata> analyzeVectorretdata(String source)
    {
        int retcode = 0;
        ArrayList<String> getbackstr;
        ArrayList<qqretdata> myqqretdata = new ArrayList<qqretdata>();
        int i;
        String expressstr = String.format("(?<=\"retcode\":)\\d+\\b");
        getbackstr = jvfunction.GetRegEX(source, expressstr);
        if (getbackstr.size() > 0) {
            retcode = Integer.parseInt(getbackstr.get(0));
        }
        expressstr = String.format("\\{\"poll_type\":.+?\\}\\}");
        getbackstr = jvfunction.GetRegEX(source, expressstr);
        if(getbackstr.size() > 0)
        {
            for(i = 0;i < getbackstr.size();i++)
            {
                qqretdata tempqqretdata = new qqretdata();
                tempqqretdata.retcode = retcode;

                analyzeretdata(getbackstr.get(i), tempqqretdata);

                myqqretdata.add(tempqqretdata);
            }
        }
        else
        {
            qqretdata tempqqretdata = new qqretdata();
            tempqqretdata.retcode = retcode;
            analyzeretdata(source, tempqqretdata);
            myqqretdata.add(tempqqretdata);
        }
        return myqqretdata;
    }

    /**
     * True when any bad word occurs anywhere in the text; an empty set gives false.
     */
    boolean IsBadWord(String cmdstr) // 屏蔽词封禁
    {
        for(String s:m_badwordset)
        {
            if(cmdstr.contains(s))
                return true;
        }
        return false;
    }

    /**
     * True when the text starts with any command word in the list; the prefix is cut to the
     * shorter length, so text shorter than a command just fails to match. Any teaching line
     * starting with 问： counts as a command too.
     */
    boolean IsAdminWord(String cmdstr)
    {
        String []str = {"问：", "更改拒绝理由", "更改验证消息",
                "不处理加群请求", "自动同意加群", "自动拒绝加群",
                "删除违禁词", "删除主人",
                "添加违禁词", "添加主人",
                "解除禁言", "禁言", "踢出",
                "取消前缀", "设置前缀", "开启聊天功能", "关闭聊天功能",
                "开启网络词库", "关闭网络词库", "设置仅在群里聊天", "取消仅在群里聊天",
                "设置仅跟好友聊天", "取消仅跟好友聊天", "退出机器人", "强制退出机器人",
                "机器人重新启动", "强制机器人重新启动"
        };

        for(int i = 0;i < str.length;++i)
        {
            String tempstr = cmdstr.substring(0, Math.min(str[i].length(), cmdstr.length()));
            if(tempstr.equals(str[i]))
                return true;
        }

        return false;
    }

    /**
     * Mutes a member for timenum seconds, at most 86400, with 0 lifting the mute. The form carries
     * the list of one uin and time already URL-encoded, the doubled percent signs being format
     * escapes, plus bkn from m_myg_tk. The reply is not read, and the method returns true in every
     * case.
     */
    boolean ShutupFromQQNum(long groupnum, long qqnum, long timenum)
    {
        if(timenum > 86400)
			timenum = 86400;
        String processpath = "http://qinfo.clt.qq.com/cgi-bin/qun_info/set_group_shutup";
        String strfmt = String.format("gc=%d&shutup_list=%%5B%%7B%%22uin%%22%%3A%d%%2C%%22t%%22%%3A%d%%7D%%5D&bkn=%d&src=qinfo_v2",
                groupnum, qqnum, timenum, m_myg_tk);
        jvfunction.webget(processpath, strfmt, mycookies, 10);
        return true;
    }//Map建立群内部编号和真实群号的映射关系

    // 处理主人发来的管理命令，把回复内容写入localanswerbuilder
    void TestAdminCmd(String cmdstr,StringBuilder localanswerbuilder,long cur_groupuin) {
        // Owner commands are four characters long, so substring(4) leaves the number; leading
        // spaces and a leading colon in either form are then removed, turning 添加主人：12345 into
        // 12345.
        if(cmdstr.matches("^(删除|添加)主人.*"))
        {
            String newowner =cmdstr.substring(4);
            newowner =newowner.trim();
            StringBuilder newbstr = new StringBuilder(newowner);
            jvfunction.TrimLeftOrRight(newbstr, ":", true);
            jvfunction.TrimLeftOrRight(newbstr, "：", true);
            newowner = newbstr.toString();
            boolean delflag = false;
            if (cmdstr.contains("删除")) {
                delflag = true;
            }
            if (delflag) {
                // Deleting removes the number from the plain list string, but not the same digits
                // inside a longer number. The set below is then rebuilt from that string, so the
                // string is what the change works on.
                m_ownerliststr = m_ownerliststr.replaceAll("(?<!\\d)" + Pattern.quote(newowner) + "(?!\\d)","");
            } else {
                // Adding a number already present leaves a duplicate in the text, but the set
                // built below holds it once.
                m_ownerliststr =m_ownerliststr+";"+newowner;
            }
            //用于防止连续添加主人形成;;
            m_ownerliststr =m_ownerliststr.replace(";;", ";");
            // The set is replaced as a whole under its lock, so readers see either the old or the
            // new set. Entries are split on ';', '；' or '|', as at load.
            synchronized(m_ownerqqsetObject)
            {
                m_ownerqqset =jvfunction.getmytokenLong(m_ownerliststr,";|\uff1b|\\|");
            }
            if (delflag) {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"不再是机器人主人了！");
            } else {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"被添加为机器人主人了！");
            }
        }
        else if(cmdstr.matches("^(删除|添加)违禁词.*"))
        {
            // Bad-word commands are five characters long, hence substring(5).
            String newowner =cmdstr.substring(5);
            newowner =newowner.trim();
            StringBuilder newbstr = new StringBuilder(newowner);
            jvfunction.TrimLeftOrRight(newbstr, ":", true);
            jvfunction.TrimLeftOrRight(newbstr, "：", true);
            newowner = newbstr.toString();
            boolean delflag = false;
            if (cmdstr.contains("删除")) {
                delflag = true;
            }
            if (delflag) {
                // Deleting rebuilds the text from the current set minus the word, each kept word
                // followed by ';'; the set is walked under its lock so it can't be swapped
                // mid-walk.
                synchronized(m_badwordsetObject)
                {
                    m_badwordstr="";
                    Iterator<String> it= m_badwordset.iterator();
                    while (it.hasNext()){
                        String   key= it.next();
                        if (!key.equals(newowner))
                        {
                            m_badwordstr += key+";";
                        }
                    }
                }
            } else {
                m_badwordstr =m_badwordstr+";"+newowner;
            }
            //用于防止连续添加违禁词形成;;
            m_badwordstr =m_badwordstr.replace(";;", ";");
            synchronized(m_badwordsetObject)
            {
                m_badwordset =jvfunction.getmytokenStr(m_badwordstr,";|\uff1b|\\|");
            }
            if (delflag) {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"不再是违禁词了！");
            } else {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"被添加为违禁词了！");
            }
        }
        else if(cmdstr.startsWith("问：") && cmdstr.contains("答："))
        {
            String[] askanswer = cmdstr.split("答：");
            if(askanswer.length>1)
            {
                String askstr = askanswer[0];
                String answerstr = askanswer[1];
                // substring(2) drops the two-character 问：; line-break markers and escaped
                // backslash-r are then trimmed off the question's ends so they don't become part
                // of the key.
                askstr = askstr.substring(2).trim();
                StringBuilder midbdstr = new StringBuilder(askstr);
                jvfunction.TrimLeftOrRight(midbdstr, "【换行】", true);
                jvfunction.TrimLeftOrRight(midbdstr, "【换行】", false);
                jvfunction.TrimLeftOrRight(midbdstr, "\\r", true);
                jvfunction.TrimLeftOrRight(midbdstr, "\\r", false);
                askstr = midbdstr.toString();
                answerstr = answerstr.trim();
                AddAskAndAnswer(askstr,answerstr);
                localanswerbuilder.replace(0, localanswerbuilder.length(), "机器人学习成功！");
            }
        }
        else if(cmdstr.matches("^更改拒绝理由.*"))
        {
            String newowner =cmdstr.substring(6).trim();
            StringBuilder newbstr = new StringBuilder(newowner);
            jvfunction.TrimLeftOrRight(newbstr, ":", true);
            jvfunction.TrimLeftOrRight(newbstr, "：", true);
            newowner = newbstr.toString();
            g_rejectstr =newowner;
            localanswerbuilder.replace(0, localanswerbuilder.length(), "已设置拒绝理由为："+g_rejectstr);
        }
        else if(cmdstr.matches("^更改验证消息.*"))
        {
            String newowner =cmdstr.substring(6).trim();
            StringBuilder newbstr = new StringBuilder(newowner);
            jvfunction.TrimLeftOrRight(newbstr, ":", true);
            jvfunction.TrimLeftOrRight(newbstr, "：", true);
            newowner = newbstr.toString();
            g_pinstr =newowner;
            localanswerbuilder.replace(0, localanswerbuilder.length(), "已设置验证消息为："+g_pinstr);
        }
        else if(cmdstr.equals("不处理加群请求"))
        {
            if(g_group_request_method != 0) {
                g_group_request_method = 0;
                localanswerbuilder.replace(0, localanswerbuilder.length(), "已设置为不处理加群请求");
            }
            else
            {
                localanswerbuilder.replace(0, localanswerbuilder.length(), "之前的设置已经是不处理加群请求");
            }

        }
        else if(cmdstr.equals("自动同意加群"))
        {
            if(g_group_request_method != 1) {
                g_group_request_method = 1;
                localanswerbuilder.replace(0, localanswerbuilder.length(), "已设置为自动同意加群");
            }
            else
            {
                localanswerbuilder.replace(0, localanswerbuilder.length(), "之前的设置已经是自动同意加群");
            }

        }
        else if(cmdstr.equals("自动拒绝加群"))
        {
            if(g_group_request_method != 2) {
                g_group_request_method = 2;
                localanswerbuilder.replace(0, localanswerbuilder.length(), "已设置为自动拒绝加群");
            }
            else
            {
                localanswerbuilder.replace(0, localanswerbuilder.length(), "之前的设置已经是自动拒绝加群");
            }
        }
        else if(cmdstr.matches("^踢出\\s*\\d{5,12}.*"))
        {
            String expressstr = String.format("\\d{5,12}");
            ArrayList<String> mylist = jvfunction.GetRegEX(cmdstr,expressstr);
            long groupnum = 0L;//群号
            long qqnum = 0L;
            Long realgroupnum = m_GidRealNummap.get(cur_groupuin);
            if(realgroupnum!=null)
            {
                groupnum = realgroupnum;
            }
            if(mylist.size() == 1)
            {
                qqnum = jvfunction.str2Long(mylist.get(0));
            }
            else if(mylist.size() == 2)
            {
                Long tempgroupnum = jvfunction.str2Long(mylist.get(0));
                if(m_GidRealNummap.containsValue(tempgroupnum))
                {
                    groupnum = tempgroupnum;
                }
                qqnum = jvfunction.str2Long(mylist.get(1));
            }
            if(groupnum != 0L&&qqnum != 0L)
            {
                if (!m_ownerqqset.contains(qqnum)) {
                    // The form carries the group, the bkn token and the member; the reply text is
                    // set without reading the response.
                    String strfmt = String.format("gc=%d&bkn=%d&ul=%d", groupnum,m_myg_tk,qqnum);
                    final String processpath =
                            "http://qinfo.clt.qq.com/cgi-bin/qun_info/delete_group_member";
                    jvfunction.webget(processpath, strfmt, mycookies,10);
                    localanswerbuilder.replace(0, localanswerbuilder.length(), "已经踢出"+qqnum);
                } else {
                    localanswerbuilder.replace(0, localanswerbuilder.length(),qqnum+"是机器人的主人，不能踢出群！");
                }
            }
            else
            {
                localanswerbuilder.replace(0, localanswerbuilder.length(), "群号或者QQ号不正确，无法踢出！");
            }
        }
        else if(cmdstr.matches("^(解除禁言|禁言)\\s*\\d{5,12}.*"))
        {
            final String expressstr = String.format("\\d+");
            ArrayList<String> mylist = jvfunction.GetRegEX(cmdstr,expressstr);
            long groupnum = 0L;//群号
            long qqnum = 0L;
            long timenum = 3;//默认禁言3分钟
            Long realgroupnum = m_GidRealNummap.get(cur_groupuin);
            if(realgroupnum!=null)
            {
                groupnum = realgroupnum;
            }
            if(mylist.size() == 1)
            {
                qqnum = jvfunction.str2Long(mylist.get(0));
            }
            else if(mylist.size() == 2)
            {
                qqnum = jvfunction.str2Long(mylist.get(1));
                //判断第一个数字是群号还是禁言的时间
                Long tempgroupnum = jvfunction.str2Long(mylist.get(0));
                if(m_GidRealNummap.containsValue(tempgroupnum))
                {
                    groupnum = tempgroupnum;
                }
                else
                {//否则必然是禁言并且复用之前获取的group的code
                    qqnum =jvfunction.str2Long(mylist.get(0));
                    timenum = jvfunction.str2Long(mylist.get(1));
                }
            }
            else if(mylist.size() == 3)
            {
                Long tempgroupnum = jvfunction.str2Long(mylist.get(0));
                if(m_GidRealNummap.containsValue(tempgroupnum))
                {
                    groupnum = tempgroupnum;
                }
                qqnum =jvfunction.str2Long(mylist.get(1));
                timenum = jvfunction.str2Long(mylist.get(2));
            }
            // The unmute check runs before the unit factors, and 0 stays 0 through them.
            if(cmdstr.contains("解除禁言"))
            {
                timenum = 0L;
            }
            if(cmdstr.contains("小时"))
            {
                timenum *=60L;
            }
            if(cmdstr.contains("天"))
            {
                timenum *=60L*24L;
            }
            timenum*=60L;//分钟转换成秒
            if(groupnum != 0L&&qqnum != 0L)
            {
                // Owners can't be muted, but a mute on them can be lifted, since this check
                // applies only when timenum is not zero.
                if(m_ownerqqset.contains(qqnum)&&timenum !=0L)
                {
                    localanswerbuilder.replace(0, localanswerbuilder.length(),qqnum+"是机器人的主人，不能禁言它！");
                }
                else {
                    ShutupFromQQNum(groupnum, qqnum, timenum);
                    if (timenum > 0L) {
                        localanswerbuilder.replace(0, localanswerbuilder.length(), "已经禁言" + qqnum);
                    } else {
                        localanswerbuilder.replace(0, localanswerbuilder.length(), "已经解除禁言" + qqnum);
                    }
                }
            }
            else
            {
                localanswerbuilder.replace(0, localanswerbuilder.length(), "群号或者QQ号不正确，无法禁言！");
            }
        }
        else if(cmdstr.equals("取消前缀"))
        {
            bMustPrefixTxt = false;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"已经取消前缀，在群里和机器人聊天不需要以#号开头了！");
        }
        else if(cmdstr.equals("设置前缀"))
        {
            bMustPrefixTxt = true;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"触发前缀设置完毕，在群里和机器人聊天必须要以#号开头了！");
        }
        else if(cmdstr.equals("开启聊天功能"))
        {
            bStoptalk = false;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人又可以聊天了，如果想关闭，请发“关闭聊天功能”6个字！");
        }
        else if(cmdstr.equals("关闭聊天功能"))
        {
            bStoptalk = true;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人聊天功能被关闭了，如果想开启，请发“开启聊天功能”6个字！");
        }
        else if(cmdstr.equals("开启网络词库"))
        {
            bOpenWebReply = true;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人开启了网络词库，回答问题更积极了！");
        }
        else if(cmdstr.equals("关闭网络词库"))
        {
            bOpenWebReply = false;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人关闭了网络词库，如果本地回复文件没有合适的回答的话，就不会乱插嘴了！");
        }
        else if(cmdstr.equals("设置仅在群里聊天"))
        {
            bForbiddenprivate = true;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人设置成了仅在群里聊天状态，将不会回复好友或群友单独发过来的消息！");
        }
        else if(cmdstr.equals("取消仅在群里聊天"))
        {
            bForbiddenprivate = false;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人取消了仅在群里聊天状态，将会正常回复好友或群友单独发过来的消息！");
        }
        else if(cmdstr.equals("设置仅跟好友聊天"))
        {
            bOnlyfriendprivate = true;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人设置成了仅跟好友聊天状态，将不会回复群里的消息！");
        }
        else if(cmdstr.equals("取消仅跟好友聊天"))
        {
            bOnlyfriendprivate = false;
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人取消了仅跟好友聊天状态，将会正常回复群里的消息！");
        }
        else if (cmdstr.equals("退出机器人"))
        {
            // Only the announcement is set here; the exit itself happens in UIHandler case 22 once
            // this text has been sent. The forced form below acts at once without a reply.
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人将自动下线并关闭程序！");
        }
        else if(cmdstr.equals("强制退出机器人"))
        {
            ClearAndStopService(true);
        }
        else if(cmdstr.equals("机器人重新启动"))
        {
            // As with the exit command, the restart waits until case 22 sees this announcement
            // sent; the forced form restarts at once.
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人将自动重新启动并登录！");
        }
        else if(cmdstr.equals("强制机器人重新启动"))
        {
            restartprocess();
        }
    }

    /**
     * Stops taking poll results, sends the logout request and, when bExit is true, also stops the
     * receive service, saves all settings and closes the activity through WaitToFinish. The
     * parameter hides the field of the same name, so the bExit field is not changed here. The
     * logout reply comes back under code 66, where the cookies are cleared and bQuitted is set for
     * WaitToFinish.
     */
    void ClearAndStopService(boolean bExit)
    {
        bStopReceiveMsg = true;
        if(bExit) {
            stopService(new Intent(this, ReceiveMsg.class));
            bStartedService = false;
        }
        Date d= new Date();
        String timestr2 = String.format("%d",d.getTime());
        // psessionidstr is formatted through %s, which writes its current text.
        String tempurl = String.format("http://d.web2.qq.com/channel/logout2?ids=&clientid=%d&psessionid=%s&t=%s", clientID,
                psessionidstr, timestr2);

        Thread th = new Thread(new templateThread(tempurl, "",mycookies.toString(), 66, mUIHandler));
        th.start();
        if(bExit) {
            SaveAlldata();
            WaitToFinish();
        }

    }

    /**
     * Logs in again after a drop, unless a captcha is showing or the app is closing. It returns to
     * the login view and stops taking poll results until the group list is read again. When the
     * last check needed no captcha, the cookies are cleared and the full chain runs again;
     * otherwise only the login2 step is repeated with the cookies held.
     */
    void retryLogin(){
        if(!bNotShowingCaptcha) return;

        if(bExit) return;
        if(bWantexit) return;
        SwitchFragment(0);
        bStopReceiveMsg = true;
        m_readgroupover = false;

        NormalToast("通讯中断，正在尝试重新登录！");
        if(bNoneedverify)
        {
            DebugToast("通讯中断，正在尝试重新attemptLogin！");
            mycookies.delete(0,mycookies.length());
            attemptLogin();
        }
        else{
            DebugToast("通讯中断，正在尝试ActuallyLoginQQ2！");
            ActuallyLoginQQ2();
        }
    }
    /**
     * Posts an ongoing notification that reopens this activity; the id 10244321 is the one
     * onDestroy cancels. The ongoing and no-clear flags keep it from being swiped away.
     */
    void NotifyToSystem()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {


            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, LoginActivity.class), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            builder.setContentTitle("小蓝QQ机器人");
            builder.setContentText("点这里打开机器人主界面");
            builder.setTicker("小蓝机器人");
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setAutoCancel(true);
            builder.setOngoing(true);
            builder.setContentIntent(pendingIntent);

            Notification n = builder.build();
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.flags |= Notification.FLAG_NO_CLEAR;
            manager.notify(10244321, n);
        }

    }

    /**
     * Adds two rows: the received message with its time and group name, then the answer. When the
     * list already holds 100 rows it is emptied first, so it never goes above 100. Escaped line
     * breaks in the message become real ones, and the view scrolls to the last row that existed
     * before the add. Callers here run on the main thread, which the adapter update needs.
     */
    public void AddoneItem(String msgstr, String answerstr,String timestr, long groupuin,long sendqq,boolean qunflag)
    {
        if(items.size() >= 100)
        {
            items.clear();
        }
        int frompos = items.size()-1;
        if(frompos<0)frompos=0;
        String gname = m_GidNamemap.get(groupuin);
        if(gname==null) gname="";
        MsgItem tempitem = new MsgItem();
        // Only messages from a group get the name suffix; with groupuin 0 or below the suffix is
        // empty.
        if(groupuin > 0)
        {
            gname  = " 来自【" + gname + "】" ;
        }
        else
            gname ="" ;
        tempitem.msg = msgstr.replace("\\r\\n","\r\n").replace("\\r","\r\n").replace("\\n","\r\n");
        tempitem.additionalstr = "  " + timestr + gname ;
        tempitem.qunflag = qunflag;
        tempitem.groupuin = groupuin;
        tempitem.sendqq =sendqq;
        items.add(tempitem);

        MsgItem tempitem1 = new MsgItem();
        tempitem1.msg = answerstr;
        tempitem1.additionalstr = "" ;
        tempitem1.qunflag = false;
        tempitem1.groupuin = 0;
        tempitem1.sendqq =0;

        items.add(tempitem1);
        adapter.notifyDataSetChanged();
        lv.setSelection(frompos);
    }

    /**
     * Writes every setting to DataHelper under literal key names. The group selection is rebuilt
     * from g_items when that list exists: the numbers of checked groups joined by ';', or an empty
     * string if none is checked, and the in-memory set is refreshed to match. The account, the
     * encoded password and the whole account-to-password list are written only when remembering is
     * on and both fields are non-empty.
     */
    void SaveAlldata(){

        helper.putString("g_rejectstr", g_rejectstr);
        helper.putString("g_pinstr", g_pinstr);
        helper.putString("badwordstr", m_badwordstr);
        helper.putString("ownerliststr", m_ownerliststr);
        helper.putBoolean("remember", bSavePassword);
        helper.putBoolean ("autologin", bAutologin);

        helper.putBoolean ("mustprefix",bMustPrefixTxt);
        helper.putBoolean ("stoptalk", bStoptalk);
        helper.putBoolean ("openWebReply",bOpenWebReply);
        helper.putBoolean ("forbiddenprivate", bForbiddenprivate);
        helper.putBoolean ("onlyfriendprivate", bOnlyfriendprivate);
        helper.putInt("group_request_method",g_group_request_method);

        if(g_items!=null && g_items.size()!=0)
        {
            m_selectgroupliststr = "";
            for(Map.Entry<Long,Item> longItemEntry :g_items.entrySet()){
                if(longItemEntry.getValue().checked ==true)
                {
                    m_selectgroupliststr+=String.valueOf(longItemEntry.getKey());
                    m_selectgroupliststr+=";";
                }
            }
            Syn2SelectSet();
        }
        helper.putString("selectgrouplist",m_selectgroupliststr);

        if(bSavePassword &&  mQQstr!=null && mQQstr.length()>0 && mPassword!=null && mPassword.length()>0) {

            helper.putString("lastname",mQQstr);
            StringBuilder  encodepwdbd = new StringBuilder(mPassword);
            jvfunction.Reversible_encode(encodepwdbd,true);
            helper.putString("lastpassword", encodepwdbd.toString());

            StringBuilder namepwdstr = new StringBuilder();
            if(m_userpwdmap != null) {
                for (Map.Entry<String, String> stringStringEntry : m_userpwdmap.entrySet()) {
                    // Each pair is written as number=encoded; which is the layout
                    // getCookieMapByStr parses back at start-up.
                    String tempstr = String.format("%s=%s;",stringStringEntry.getKey(),stringStringEntry.getValue());
                    namepwdstr.append(tempstr);
                }

                helper.putString("namepwdlist",namepwdstr.toString());
            }
        }

    }

     /**
      * Stores the encoded password in the in-memory account map, creating the map on first use; it
      * reaches storage at the next SaveAlldata.
      */
     void SavePassword(String curqqnumber, String password)
    {
        StringBuilder  encodepwdbd = new StringBuilder(password);
        jvfunction.Reversible_encode(encodepwdbd,true);
        if(m_userpwdmap!=null)
        {
            m_userpwdmap.put(curqqnumber,encodepwdbd.toString());
        }
        else
        {
            m_userpwdmap = new HashMap<>();
            m_userpwdmap.put(curqqnumber,encodepwdbd.toString());
        }
    }

    /**
     * Scores how well a user message matches a stored question; the reply thread needs more than
     * 50. Empty input scores 0. When one string contains the other, the score is shorter length
     * times 100 over longer length with integer division, raised by 1.3 when the stored question
     * is the shorter or equal one, so an exact match scores 130. For 你好吗 against 你好: 2 × 100 / 3 =
     * 66, times 1.3, gives 85.
     */
    int GetReplyPercent(String usermsg, String standreply)
    {
        int resultpercent = 0;
        int len1=usermsg.length();
        int len2 = standreply.length();
        if(len1==0 || len2==0) return resultpercent;
        if(usermsg.indexOf(standreply)>=0 || standreply.indexOf(usermsg)>=0) {
            if(len2<=len1)
            {
                resultpercent=(int)(len2*100/len1*1.3);
            }
            else
                resultpercent=len1*100/len2;

            return  resultpercent;
        }
        // Otherwise distinct characters are compared: the smaller set's characters found in the
        // other string, over the size of the larger set, times 0.8. For abcd against bdxy that is
        // 2 of 4, so 50 × 0.8 = 40.
        Set<Character>  standreplytempset = new HashSet<Character>();
        Set<Character>  usermsgtempset = new HashSet<Character>();
        int i;

        for(i=0;i<len2;i++)
        {
            standreplytempset.add(standreply.charAt(i));
        }
        for(i=0;i<len1;i++)
        {
            usermsgtempset.add(usermsg.charAt(i));
        }
        int newlen1 = usermsgtempset.size();
        int newlen2 = standreplytempset.size();
        if(newlen2<=newlen1) {
            int ncount = 0;
            for (Character character : standreplytempset) {
                if (usermsg.indexOf(character)>=0)
                    ncount ++;
            }
            resultpercent = (int)(ncount*100/newlen1*0.8);
        }
        else
        {
            int ncount = 0;
            for (Character character : usermsgtempset) {
                if (standreply.indexOf(character)>=0)
                    ncount ++;
            }
            resultpercent = (int)(ncount*100/newlen2*0.8);
        }
        return  resultpercent;
    }
    /**
     * Turns a reply into text that can sit in the content field, a JSON string nested in another
     * JSON string. HTML breaks become line breaks, tabs three spaces, two fixed hint sentences are
     * removed, two host names are swapped and face: loses its colon.
     */
    void ConvertMsg(String msgcontent,StringBuilder tempnewstr)
    {
        String tempstr = msgcontent.replace("&nbsp;"," ")
                                              .replace("{br}","\r\n").replace("</br>","\r\n").replace("<br>","\r\n")
                                              .replace("\t","   ")
                                              .replace("提示：按分类看笑话请发送“笑话分类”","")
                                              .replace("加减乘除符号为 + - * /，获取详细说明请发送：计算","")
                                              .replace("replysource.example","robotsite.example")
                                              .replace("shortlink.example/replysource","www.robotsite.example")
                                              .replace("face:","face").replace("face:","face");
                // Line breaks are parked as a marker while backslashes are doubled, then turned
                // into backslash-r-backslash-n, and every backslash is doubled once more; a line
                // break ends as \\r\\n and a literal backslash as four backslashes, as two rounds
                // of JSON decoding need. Double quotes become “ so they can't end either string.
                tempstr = tempstr.replace("\r\n", "【换行】");
                tempstr = tempstr.replace("\r", "【换行】");
                tempstr = tempstr.replace("\n", "【换行】");
                tempstr = tempstr.replace("\\", "\\\\");
                tempstr = tempstr.replace("【换行】", "\\r\\n");
                tempstr =   tempstr.replace("\\", "\\\\");
                tempstr = tempstr.replace("\"", "“");

        // A face code such as face 105 or face12 becomes \",[\"face\",105],\" which closes the
        // text element, inserts a face element and opens a new text element. The first pattern
        // takes numbers starting with 1, the second the other one- and two-digit numbers; faces
        // already replaced are quoted, so the second pattern no longer matches them.
        tempstr  = tempstr.replaceAll("(face)\\s*1(\\d{1,2})","\\\\\",\\[\\\\\"$1\\\\\",1$2\\],\\\\\"");
        tempstr  = tempstr.replaceAll("(face)\\s*(\\d{1,2})","\\\\\",\\[\\\\\"$1\\\\\",$2\\],\\\\\"");


       tempnewstr.replace(0,tempnewstr.length(),tempstr);

    }
    /**
     * Answers one incoming message on a new thread so lookups and network calls stay off the main
     * thread. localanswer must not be null, since run reads its length at once; MyReceiver passes
     * an empty string. The steps run in order: local answer lookup, admin command or bad-word
     * handling, the web reply service, then logging the pair through UIHandler and sending.
     */
    void  SendMsgBack(final String askstr,final String localanswer,final String timestr,
                      final long sendqq, final long groupuin, final boolean qunflag,final long curgcode,
                      final long sharekey,final boolean bBadword)
    {
        class MsgBackThread implements Runnable
        {
            String m_askstr;
            long   m_sendqq;
            long   m_groupuin;
            boolean m_qunflag;
            long m_curgcode;
            long  m_sharekey;
            String m_timestr;

            String m_answerstr = null;

            public MsgBackThread(String askstr, String answerstr, String timestr,long sendqq,long groupuin,boolean qunflag,long curgcode, long sharekey)
            {
                if(answerstr!=null)
                    m_answerstr = answerstr;
                m_askstr = askstr;
                m_sendqq = sendqq;
                m_groupuin =groupuin;
                m_qunflag = qunflag;
                m_curgcode = curgcode;
                m_sharekey =sharekey;
                m_timestr = timestr;
            }
            @Override
            public void run() {

                // Local lookup runs only for text that is neither an admin command nor a bad word:
                // an exact question key gives a random one of its answers, otherwise every key is
                // scored with GetReplyPercent.
                if(m_answerstr.length()==0 && !IsAdminWord(m_askstr))
                {
                    if(!bBadword) {
                        String answerstr = null;
                        answerstr = GetRandAnswer(m_map.get(m_askstr));
                        if (answerstr != null) {
                            m_answerstr = answerstr;
                        } else {
                            boolean compareeveryone = true;
                            // With the web reply service on, the full scan is skipped once the map
                            // holds more than 200000 questions, leaving the answer to the service.
                            if (bOpenWebReply && m_map.size() > 200000) {
                                compareeveryone = false;
                            }
                            if (compareeveryone) {
                                Map<String, Integer> mymap = new HashMap<String, Integer>();
                                for (Map.Entry<String, Set<String>> stringStringEntry : m_map.entrySet()) {
                                    int tempprecent = GetReplyPercent(m_askstr, stringStringEntry.getKey());
                                    mymap.put(stringStringEntry.getKey(), tempprecent);
                                }
                                List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(mymap.entrySet());
                                // Sorted ascending by score, so the last entry is the best; its
                                // score must exceed 50, and among equal top scores the map's
                                // iteration order decides.
                                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                                    @Override
                                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                                        return (o1.getValue()).compareTo(o2.getValue());
                                    }
                                });
                                if (list.size() > 0 && list.get(list.size() - 1).getValue() > 50) {
                                    Set<String> tempset = m_map.get(list.get(list.size() - 1).getKey());
                                    m_answerstr = GetRandAnswer(tempset);
                                }
                            }
                        }
                    }
                }

                Long realqqnum = 0l;
                // Admin commands and bad words need the sender's real account number from
                // GetRealQQnumber, cache first and then network; 0 means the lookup failed, and
                // the sender gets an error reply instead.
                if(IsAdminWord(m_askstr) || bBadword) {
                    if (m_bDebuging) {
                        String nowstatus = String.format("管理命令：%s", m_askstr);
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("nowstatus", nowstatus);
                        msg.setData(bundle);
                        msg.what = 58;
                        mUIHandler.sendMessage(msg);
                    }
                    realqqnum = GetRealQQnumber(m_sendqq, false);
                    if (m_bDebuging) {
                        String nowstatus = String.format("管理命令：%s qq号：%d", m_askstr, realqqnum);
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("nowstatus", nowstatus);
                        msg.setData(bundle);
                        msg.what = 58;
                        mUIHandler.sendMessage(msg);
                    }
                    if (realqqnum > 0)
                    {
                        // A bad word from a non-owner mutes that member for 600 seconds in the
                        // group the message came from, when that group's real number is known.
                        if (bBadword) {

                            if(!m_ownerqqset.contains(realqqnum)) {
                                m_answerstr = realqqnum + "发违禁词，被禁言10分钟！";
                                Long realgroupnum = m_GidRealNummap.get(m_groupuin);
                                if(realgroupnum!=null)
                                    ShutupFromQQNum(realgroupnum, realqqnum, 600);
                            }
                        } else {
                            if(!m_ownerqqset.contains(realqqnum)) {
                                m_answerstr = "你的qq号不是当前机器人的主人，无法执行管理指令！";
                            }
                            else
                            {
                                StringBuilder localanswerbuilder = new StringBuilder();
                                // Only an owner reaches TestAdminCmd; a command that produces no
                                // text keeps the empty preset answer.
                                TestAdminCmd(m_askstr, localanswerbuilder,m_groupuin);
                                String localanswer = localanswerbuilder.toString();
                                if (localanswer.length() > 0)
                                    m_answerstr = localanswer;
                            }
                        }
                    } else {
                        if (bBadword)
                            m_answerstr = "暂时无法获取qq号！";
                        else
                            m_answerstr = "无法获取你的真实qq号，无法执行管理指令，请稍候重试！";
                    }
                }

                //在线回复
                if(bOpenWebReply && (m_answerstr==null || m_answerstr.length()==0)) {
                    // The web service is asked only when no answer exists yet. If its reply has no
                    // "content" field, the whole reply body is used as the answer; two fixed
                    // replies that mean the text was not understood are discarded.
                    if (m_answerstr==null || m_answerstr.length() == 0) {
                        String lastresponsestr = null;
                        String temppurlask =  "";
                        try{
                            temppurlask = URLEncoder.encode(m_askstr, "UTF-8");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        String processpath = String.format("http://www.replyservice.example/dict/indexabc.php?key=free&appid=0&msg=%s",
                                temppurlask);
                        StringBuffer tempbuilder = new StringBuffer();
                        byte[] responseBytes = jvfunction.webget(processpath, "",tempbuilder, 10);
                        if (responseBytes != null)
                        {
                            try {
                                lastresponsestr = new String(responseBytes,"UTF-8");
                                String expressstr = String.format("(?<=\"content\":\").+?(?=\")");
                                StringBuilder rtmatchstrBD = new StringBuilder();
                                jvfunction.GetFirstRegMatch(lastresponsestr,expressstr,rtmatchstrBD,true);
                                if(lastresponsestr.length()>0 && rtmatchstrBD.length()==0 && lastresponsestr.indexOf("\"content\":")==-1)
                                    rtmatchstrBD.append(lastresponsestr);
                                lastresponsestr = rtmatchstrBD.toString();

                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if(!lastresponsestr.equals("你说的什么哦？换种说法行不") &&
                                     !lastresponsestr.equals("宝贝，你说的话好深奥啊，有点像哥德巴赫猜想，暂时无解！"))
                                m_answerstr = lastresponsestr;
                        }

                    }

                }
                String updateanswerstr = "";
                if (m_answerstr != null && m_answerstr.length() != 0) {
                    updateanswerstr = m_answerstr;
                }

                // Message 60 makes the main thread add the question and answer rows, since the
                // list adapter may only be touched there.
                Message   msg = new  Message();
                Bundle bundle = new Bundle();
                bundle.putString("updateaskstr",m_askstr);
                bundle.putString("updateanswerstr",updateanswerstr);
                bundle.putString("timestr",m_timestr);
                bundle.putLong("groupuin",m_groupuin);
                bundle.putLong("sendqq",m_sendqq);
                bundle.putBoolean("qunflag", m_qunflag);
                msg.setData(bundle);
                msg.what = 60;
                mUIHandler.sendMessage(msg);

                if (m_answerstr != null && m_answerstr.length()!=0) {
                    // Sending starts its own request thread from here.
                    Send3Msg(m_answerstr, m_groupuin, m_sendqq, m_qunflag);

                }
            }

            }

        Thread th = new Thread(new MsgBackThread(askstr, localanswer, timestr, sendqq, groupuin, qunflag, curgcode, sharekey));
        th.start();
    }
	/**
	 * Returns the real account number behind a temporary id, or 0 when unknown or the request
	 * fails. Person lookups try the cache first and store non-zero results in it. Group lookups
	 * take the group code from m_GidGcodemap, so they need EnumGroupInfo to have filled that map,
	 * and return 0 at once for an unknown id.
	 */
	Long GetRealQQnumber(Long fakenum,boolean bGroup)
	{
		Long realnum=new Long(0);
		if (!bGroup)
		{
			synchronized(m_UinRealNumObject)
			{
				Long cachednum=m_UinRealNumMap.get(fakenum);
				if (cachednum!=null) return cachednum; 
			}
		}
		Date d = new Date();		
		//查询该fakenum的真实QQ号
		String timestr2 = String.format("%d", d.getTime());
		String processpath;
		if (bGroup)
		{
			Long gcodenum=m_GidGcodemap.get(fakenum);
			if (gcodenum==null) return realnum;
			processpath = String.format("http://s.web2.qq.com/api/get_friend_uin2?tuin=%d&verifysession=&type=4&code=&vfwebqq=%s&t=%s",
				gcodenum, vfwebqqstr, timestr2);
		}
		else
		{
			processpath = String.format("http://s.web2.qq.com/api/get_friend_uin2?tuin=%d&verifysession=&type=1&code=&vfwebqq=%s&t=%s",
				fakenum, vfwebqqstr, timestr2);
		}
			
		byte[] responseBytes = jvfunction.webget(processpath, "",mycookies,5);
		if (responseBytes != null) 
		{
			String responsestr; 
			// Decoded with the platform default charset; only the digits of the account field are
			// read.
			responsestr = new String(responseBytes);
			StringBuilder rtmatchstr = new StringBuilder();String expressstr;
			expressstr = String.format("(?<=\"account\":)\\d+\\b");					
			boolean bGetmatch =jvfunction.GetFirstRegMatch(responsestr,expressstr,rtmatchstr,true);
			if (bGetmatch){
				realnum=Long.parseLong(rtmatchstr.toString());
			}
		}
		
		if (!bGroup && realnum!=0)
		{
			synchronized(m_UinRealNumObject)
			{
				m_UinRealNumMap.put(fakenum,realnum);
			}			
		}
		return realnum;
	}
	
	/**
	 * Reloads the group list on a worker thread and finishes by posting message 5, whether or not
	 * anything was read. The four group maps are replaced with new empty ones before the request,
	 * and g_items is cleared so the next OnGroupList rebuilds it.
	 */
	void EnumGroupInfo()
	{
		m_readgroupover = false;
		
		m_GidGcodemap = new HashMap <Long,  Long>();
		m_GidRealNummap = new HashMap <Long,  Long>();
		m_GidNamemap = new HashMap <Long,  String>();
		m_GRealNumNamemap = new HashMap <Long,  String>();
		// The group selection is saved, and the receiver and the group list go by it until the list is opened again.
		SaveAlldata();
		g_items = null;
		 
		//读取本QQ的群列表的线程函数
		class EnumGroupthread implements Runnable 
		{
			Handler m_handler = null;
			public EnumGroupthread(Handler temphandler)
			{
				m_handler = temphandler;
			}
			public void run()  
			{		
				String processpath= String.format("http://s.web2.qq.com/api/get_group_name_list_mask2");
				// The request body is the r field holding the hash of the account number and
				// ptwebqq from hashO15312 plus the vfwebqq value.
				String rstructstr=String.format("{\"hash\":\"%s\",\"vfwebqq\":\"%s\"}",hashO15312(mQQstr,ptwebqqhash.toString()),vfwebqqstr); 
				try {
					rstructstr=URLEncoder.encode(rstructstr,"UTF-8");
				} catch (Exception e) { e.printStackTrace();}
								
				String postdata=new StringBuilder().append("r=").append(rstructstr).toString();
				byte[] responseBytes = jvfunction.webget(processpath, postdata,mycookies,20);
				if (responseBytes != null) 
				{	 
					try {	
						String expressstr,responsestr = new String(responseBytes, "UTF-8");
						ArrayList<String>   getgidbackstr,getcodebackstr,getnamebackstr;
						expressstr= String.format("(?<=,\"gid\":)\\d+\\b");							
						getgidbackstr=jvfunction.GetRegEX(responsestr,expressstr);
						expressstr= String.format("(?<=\"code\":)\\d+\\b");							
						getcodebackstr=jvfunction.GetRegEX(responsestr,expressstr);
						expressstr= String.format("(?<=\"name\":\").+?(?=\")");							
						getnamebackstr=jvfunction.GetRegEX(responsestr,expressstr);
						 
						
						// The id, code and name lists are paired by position, so they are used
						// only when all three have the same length; otherwise the maps stay empty
						// and case 5 treats it as a failed read.
						if (getnamebackstr.size()==getcodebackstr.size() && getnamebackstr.size()==getgidbackstr.size())
						{
							for (int i = 0; i < getnamebackstr.size(); i++) 			
							{
								String tempname=getnamebackstr.get(i);
								long falsegroupUin2=jvfunction.str2Long(getcodebackstr.get(i));
								long falsegroupUin=jvfunction.str2Long(getgidbackstr.get(i));
								m_GidGcodemap.put(falsegroupUin, falsegroupUin2);
								//查询真实群号，失败时再查询一次		
								long realGroupUin=GetRealQQnumber(falsegroupUin,true);					
								// A zero result is looked up once more; a group that fails both
								// tries is stored under real number 0.
								if (realGroupUin==0){
									realGroupUin=GetRealQQnumber(falsegroupUin,true);									
								}
								m_RealGidNummap.put(realGroupUin, falsegroupUin);
								m_GidRealNummap.put(falsegroupUin, realGroupUin);
								m_GidNamemap.put(falsegroupUin, tempname);		
								m_GRealNumNamemap.put(realGroupUin,tempname);
							} 
						} 
					}
					catch (Exception e) { e.printStackTrace();}				 	
				} 
				
				Message msg = new Message();
				msg.what=5;
				m_handler.sendMessage(msg);				
			}		
		};
		
		Thread th = new Thread(new EnumGroupthread(mUIHandler));
		th.start(); 
	}
	
	/**
	 * Closes the activity after logout: a worker thread sends a GET with the account number, app
	 * version and a fixed country code, then waits for bQuitted for up to 30 × 100 ms and posts
	 * message 55, which finishes the activity. If the logout reply never arrives, the close still
	 * happens about 3 seconds after the GET returns.
	 */
	void WaitToFinish()
	{
		//进入关闭窗体的线程函数
		class Quitthread implements Runnable 
		{
			Handler m_handler = null;
			public Quitthread(Handler temphandler)
			{
				m_handler = temphandler;
			}
			public void run()  
			{ 
				String vername=String.format("android%s",jvfunction.getVersionName(LoginActivity.this));
				String processpath = String.format("http://www.robot.example/robot2.php?qqnum=%s&version=%s&country=%s", g_ownqqnum,vername,"cn");
				StringBuffer m_sharecookie = new StringBuffer();
				byte[] responseBytes = jvfunction.webget(processpath, "", m_sharecookie,5); 
				Message msg = new Message();
				if (responseBytes != null) 
				{	
					Bundle bundle = new Bundle();
					bundle.putByteArray("img", responseBytes);
					msg.setData(bundle);							
				}
				msg.what = 55;
				
				//等待退出标志，最多约3秒
				int count=0;
				while(!bQuitted && count<30)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { e.printStackTrace(); }
					count++;
				}
				
				m_handler.sendMessage(msg);
			}		
		};
		
		Thread th = new Thread(new Quitthread(mUIHandler));
		th.start(); 
	}

	/**
	 * Back key: with settings open it returns to the last main view; while logged in and receiving
	 * it moves the app to the background instead of closing; when receiving has stopped and no
	 * captcha is up it exits fully, and the default back handling then runs as well.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			if (bSetting)
			{
				SwitchFragment(5);
				return true;
			}
			if (bStartedService){
				if (!bStopReceiveMsg){
					NormalToast("软件在后台运行，如想彻底退出，需点菜单键，选退出菜单！");
					moveTaskToBack(true);
					return true;
				}
				if (bNotShowingCaptcha)
					ClearAndStopService(true);
			}
		}
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Picks one answer at random by walking the set to a random index below its size, so each
	 * answer has the same chance; a null or empty set gives null. With three answers,
	 * Math.random() × 3 truncates to 0, 1 or 2.
	 */
	String GetRandAnswer(Set<String> answerset){
		if (answerset==null)
			return null;
		int mepos,pos=0,nsize;
		nsize=answerset.size();
		if (nsize==0)
			return null;
		mepos=(int) (Math.random()*nsize);
		String answer;
		for (Iterator<String> iterator = answerset.iterator(); iterator.hasNext();) 
		{  
			answer = iterator.next();			
			if (pos==mepos)
				return answer;
			pos++;
		}	
		return null;
	}
	
	/**
	 * Guesses whether a reply file uses the paired-line layout, question and answer on their own
	 * lines between blank lines, rather than tab or space separated lines. Blank lines and lines
	 * without tab or space count +1, lines with a tab or space -1, and a total over 5 means
	 * paired. Four pairs each followed by a blank line score 12; ten tab lines score -10.
	 */
	boolean IsKuQText(String m_selectfilename)
	{
		InputStreamReader inputStreamReader =null;
		InputStream inStream=null;String code =  "";		
		try 	
		{
			code = jvfunction.codeString(m_selectfilename);
			inStream = new FileInputStream(m_selectfilename);
		} catch (Exception e) {e.printStackTrace();}
		try
		{				
			// An empty encoding name from codeString means the default charset is used.
			if (code.length() > 0)
				inputStreamReader = new InputStreamReader(inStream, code);				
			else
				inputStreamReader = new InputStreamReader(inStream);
		}catch (Exception e) {e.printStackTrace();}
		BufferedReader reader = new BufferedReader(inputStreamReader);		
		int emptycount=0;
		try {
			String line;
			while ((line = reader.readLine()) != null)
			{
					if (line.length()==0)
					{
						emptycount++;
						continue;
					}
					if (line.indexOf('\t')!=-1 || line.indexOf(' ')!=-1)
					{
						emptycount--;
					}
					else
						emptycount++;
			}
		} catch (IOException e) {e.printStackTrace();}
		
		try {
			inStream.close();
			inputStreamReader.close();				
			reader.close();
		}catch (IOException e) {e.printStackTrace();}
		
		return emptycount>5;
	}
	
	/**
	 * Mixes an account number into ptwebqq: m is ptwebqq followed by a fixed phrase, t is the
	 * number repeated and cut to the length of m, the two are XORed character by character, and
	 * each result is written as two hex digits of its low byte. The output is twice as long as m.
	 * uin must be non-empty, since t only grows by appending it.
	 */
	String hashO(String uin, String ptwebqq) 
	{
		StringBuilder m = new StringBuilder();
		m.append(ptwebqq);
		m.append("password error");
		int b = 0;
		StringBuilder t = new StringBuilder();
		// Whole copies of uin are appended until t reaches m's length exactly, or t is cut back
		// when a copy overshoots; for a 3-character uin and a 14-character m, five copies give 15
		// and t is cut to 14.
		do 
		{
			if (t.length() >= m.length()) 
			{
				b = m.length();
				t.replace(0, t.length(),
						t.substring(0, b));
				break;
			}
			t.append(uin);
		} while (t.length() != m.length());
		StringBuilder temp1 = new StringBuilder();
		for (int i = 0; i < t.length(); i++) 
		{
			temp1.append((char) (t.charAt(i) ^ m.charAt(i)));
		}
		String key="0123456789ABCDEF";
		t.replace(0, t.length(), "");
		for (int i = 0; i < m.length(); i++) 
		{
			t.append(key.charAt((((int) temp1.charAt(i)) >> 4) & 0xf));
			t.append(key.charAt((((int) temp1.charAt(i)) & 0xf)));
		}
		return t.toString();
	}
	
	/**
	 * Builds a 16-character hex hash from the account number and ptwebqq: the ptwebqq characters
	 * are XOR-folded into four slots by position mod 4, the four bytes of the number from high to
	 * low are XORed with the letters of "EC" and "OK", and the two groups are interleaved as fold
	 * 0, byte 0, fold 1, byte 1 and so on. ptwebqq needs at least four characters, since all four
	 * slots are read. With ptwebqq abcd and number 0 the result is 61456243634F644B.
	 */
	String hashO15312(String uin, String ptwebqq) 
	{
		StringBuilder m=new StringBuilder();
		StringBuilder t = new StringBuilder();
		StringBuilder temp2 = new StringBuilder();
		StringBuilder temp3 = new StringBuilder();
		long long_uin=jvfunction.str2Long(uin);
		
		// setLength fills t with zero chars, the neutral value for XOR.
		t.setLength(ptwebqq.length());
		for (int i = 0; i < ptwebqq.length(); i++) 
		{
			t.setCharAt(i%4,(char) (t.charAt(i%4)^ptwebqq.charAt(i)));
		}
		String w[]={"EC","OK"};
		temp2.setLength(4);
		temp2.setCharAt(0,(char)((((long_uin>>24)&0xFF))^ w[0].charAt(0)));
		temp2.setCharAt(1,(char)((((long_uin>>16)&0xFF))^ w[0].charAt(1)));
		temp2.setCharAt(2,(char)((((long_uin>>8)&0xFF))^ w[1].charAt(0)));
		temp2.setCharAt(3,(char)((((long_uin>>0)&0xFF))^ w[1].charAt(1)));
		m.setLength(8);
		for (int i = 0; i < 8; i++) 
		{
			if (i%2==0)
				m.setCharAt(i,t.charAt(i>>1));
			else
				m.setCharAt(i,temp2.charAt(i>>1));
		}
		String key="0123456789ABCDEF";
		temp3.replace(0, temp3.length(), "");
		for (int i = 0; i < m.length(); i++) 
		{
			temp3.append(key.charAt((((int) m.charAt(i)) >> 4) & 0xf));
			temp3.append(key.charAt((((int) m.charAt(i)) & 0xf)));
		}
		return temp3.toString();
	}
	
	/**
	 * Loads question-answer pairs into temp_map from inStream, or from the named file when no
	 * stream is given; the map is cleared first, so a failed read leaves it empty or partly
	 * filled. File input has its layout detected by IsKuQText, while a stream is read as tab or
	 * space separated lines. Answers for the same question collect in one set, so a repeated pair
	 * is kept once.
	 */
	void ReadMapFile(String m_selectfilename,InputStream inStream,Map<String, Set<String> > temp_map)
	{
		boolean bKuQflag=false;
		InputStreamReader inputStreamReader =null;
		String code =  "";
		if (inStream==null && m_selectfilename!=null)
		{	
			try 	
			{
				bKuQflag=IsKuQText(m_selectfilename);
				
				code = jvfunction.codeString(m_selectfilename);
				inStream = new FileInputStream(m_selectfilename);
			} catch (Exception e) {e.printStackTrace();}
		}
		try
		{				
			if (code.length() > 0)
				inputStreamReader = new InputStreamReader(inStream, code);				
			else
				inputStreamReader = new InputStreamReader(inStream);
			
		}catch (Exception e) {e.printStackTrace();}
		if (inputStreamReader==null)
			NormalToast("导入的文本文件无效！");
		BufferedReader reader = new BufferedReader(inputStreamReader);
		
		int presize=temp_map.size();
		temp_map.clear();
		try {
			String line;
			if (bKuQflag)
			{
				// Paired layout: a question line, possibly after one blank line, then its answer
				// line; both are trimmed, and a blank answer line drops that question.
				String frontstr,backstr;
				while ((line = reader.readLine()) != null)
				{
					frontstr=line;
					if (line.length()==0){
						frontstr=reader.readLine();
						if (frontstr==null)
							break;
					}						
					if (frontstr.length()==0)
						continue;
					backstr=reader.readLine();
					if (backstr!=null)
					{
						if (backstr.length()==0)
							continue;
						frontstr=frontstr.trim();
						backstr=backstr.trim();
						Set<String> tempvalueset=temp_map.get(frontstr);
						if (tempvalueset==null)
						{
							tempvalueset = new HashSet<String>();
						}
						tempvalueset.add(backstr);
						temp_map.put(frontstr, tempvalueset);
					}				
					else
						break;
				}			
			}
			else
			{
				while ((line = reader.readLine()) != null)
				{
					// Tab layout: the first field is the question and the last the answer, so
					// hi\tthere\tfriend stores friend for hi. Lines without a tab are split on
					// single spaces the same way; a line with neither is skipped.
					String askanswer []=line.split("\t");
					if (askanswer.length>1)
					{
						Set<String> tempvalueset=temp_map.get(askanswer[0]);
						if (tempvalueset==null)
						{
							tempvalueset = new HashSet<String>();
						}
						tempvalueset.add(askanswer[askanswer.length-1]);
						temp_map.put(askanswer[0], tempvalueset);
					}				
					else
					{
						// Split with space
						askanswer = line.split(" ");
						if (askanswer.length > 1)
						{
							Set<String> tempvalueset=temp_map.get(askanswer[0]);
							if (tempvalueset==null)
							{
								tempvalueset = new HashSet<String>();
							}

							tempvalueset.add(askanswer[askanswer.length-1]);
							temp_map.put(askanswer[0], tempvalueset);
						}
					}
				}			
			}
					
		} catch (IOException e) {e.printStackTrace();}
		finally{
			try {
				inStream.close();
				inputStreamReader.close();				
				reader.close();
			}catch (IOException e) {e.printStackTrace();}
		}
		
		// An empty result shows an error toast; otherwise a count toast appears when the map held
		// entries before, except on the first such reload, which only clears importnottipsfirst.
		if (temp_map.size()==0)
			NormalToast("导入的文本文件无效！");
		else if(presize>0)
		{
			if (!importnottipsfirst)
			{
				String strtips=String.format("成功导入%d条自动回复！", temp_map.size());	
				NormalToast(strtips);
			}else
				importnottipsfirst=false;
					
		}
	}
	
	/**
	 * Appends one question-answer pair as a tab-separated line, first making sure the app folder
	 * on external storage exists; returns false when the file can't be opened.
	 */
	public static boolean AddPairtoFile(Pair<String,String> mypair,String tempreplyfilename) throws IOException{
			String local_file=Environment.getExternalStorageDirectory().getAbsolutePath()+"/示例qq机器人/";
			File f = new File(local_file);
			if (!f.exists()) {
				f.mkdirs();
			}
			BufferedWriter bw = null;
			try 
			{		
				 bw= new BufferedWriter(new FileWriter(tempreplyfilename,true));
				 if (bw==null) return false;
			} catch (Exception e) {e.printStackTrace();return false;}
			
			String line=String.format("%s\t%s",mypair.first,mypair.second);
			try {
				bw.write(line);
				bw.newLine();
			} finally {
				bw.close();
			}
			
			return true;
	}
	
	/**
	 * Rewrites the answer file with one tab-separated line per question and answer, the layout the
	 * tab branch of ReadMapFile reads back. The parameter hides the static field of the same name.
	 * Returns false when the file can't be opened; a failed write throws.
	 */
	boolean WriteMapFile(Map<String, Set<String> > m_map,String tempreplyfilename) throws IOException
	{
			String local_file=Environment.getExternalStorageDirectory().getAbsolutePath()+"/示例qq机器人/";
			File f = new File(local_file);
			if (!f.exists()) {
				f.mkdirs();
			}
			BufferedWriter bw = null;
			try 
			{		
				 bw= new BufferedWriter(new FileWriter(tempreplyfilename));
				 if (bw==null) return false;
			} catch (Exception e) {e.printStackTrace();return false;}
			
			try {
				for (Iterator<Map.Entry<String, Set<String>>> it = m_map.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Set<String>> entry = it.next();
					Set<String> tempvalueset=entry.getValue();			
					for (Iterator<String> iterator = tempvalueset.iterator(); iterator.hasNext();) 
					{   
					    String s = iterator.next();
					    String line=String.format("%s\t%s",entry.getKey(),s);
						bw.write(line);
						bw.newLine();
					}
				}
			} finally {
				bw.close();
			}
			
			return true;
	}

	/**
	 * Shows a short toast only while this app is in the foreground; in debug mode the text also
	 * goes to the log with a UTC+8 timestamp.
	 */
	void NormalToast(String outstr)
	{
		if (m_bDebuging)
			if (m_logbw!=null)
			{
				try 
				{
					Date d = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
					sdf.setTimeZone(   TimeZone.getTimeZone( "GMT+8"   )   );  
					String line=String.format("%s\t%s",outstr,sdf.format(d));
					m_logbw.write(line);
					m_logbw.newLine();
					m_logbw.flush();
					
				} catch (Exception e) {e.printStackTrace();}
			}
		//只有自己应用处于前台才能显示提示而不干扰他人
		if (jvfunction.isApplicationShowing(getPackageName(),this))
		{
			Toast.makeText(getApplicationContext(), outstr, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Works like NormalToast, but does nothing unless debug mode is on.
     */
    void DebugToast(String outstr)
    {
     if(m_bDebuging && m_logbw != null)
     {
         try {
             Date d = new Date();
             SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
             sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
             String line = String.format("%s\t%s",outstr,sdf.format(d));
             m_logbw.write(line);
             m_logbw.newLine();
             m_logbw.flush();
         } catch (Exception e) {
             e.printStackTrace();
         }
     }
        if(m_bDebuging && jvfunction.isApplicationShowing(getPackageName(), this))
        {
            Toast.makeText(getApplicationContext(),outstr,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * True when an active network is connected; in debug mode the result is also sent as status
     * message 58.
     */
    boolean IsConnected()
    {
        boolean rtflag;
        ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info == null|| !info.isConnected()) {
          rtflag =  false;
        } else
        {
            rtflag = true;
        }
        if(m_bDebuging) {
            String nowstatus ;
            if (rtflag)
            {
         nowstatus = String.format("网络连接：可用");
            }else
            {
  nowstatus =String.format("网络连接：不可用");
            }
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("nowstatus", nowstatus);
            msg.setData(bundle);
            msg.what = 58;
            mUIHandler.sendMessage(msg);
        }
        return rtflag;
    }
    /**
     * Watchdog thread: every 10 seconds until bExit it counts ticks with no poll activity,
     * resetting on activity or while a captcha is up. After more than 20 idle ticks, over 200
     * seconds, while receiving is stopped, or more than 40 at any time, it posts message 57, which
     * runs retryLogin, but only after a manual or automatic login and with the network up.
     */
    void MonitorNoResponse()
    {
        new Thread(){
            @Override
            public void run()
            {
              int ncount = 0;
              while(!bExit)
              {
                  if(bHaveaction || !bNotShowingCaptcha)
                  {
                      ncount =0;
                  }else
                  {
                      ncount++;
                  }
                  if(m_bDebuging&& jvfunction.isApplicationShowing(getPackageName(), LoginActivity.this))
                  {
                      String morestr="";
                      if(bHaveaction)
                      {
                          morestr = "bHaveaction";
                      }
                      if(bNotShowingCaptcha)
                      {
                          morestr += "bNotShowing";
                      }
                      if(m_readgroupover)
                      {
                          morestr +="m_readgroupover";
                      }
                      String nowstatus = String.format("等待次数：%d %s %s",ncount,morestr,m_lastactionstr);
                      m_lastactionstr = ""; //reset flag
                      Message msg = new Message();
                      Bundle bundle = new Bundle();
                      bundle.putString("nowstatus", nowstatus);
                      msg.setData(bundle);
                      msg.what = 59;
                      mUIHandler.sendMessage(msg);
                  }
                  // Cleared after each check, so the next tick only counts activity that arrived
                  // during the sleep.
                  bHaveaction = false;
                  if((bStopReceiveMsg && ncount > 20) ||ncount > 40)
                  {
                      if(bManualLogined) {
                          //如果没接收到信息，并且点击按钮手动登录过的，才重登录。
                          if(IsConnected())
                          {
                              // The counter restarts only when a relogin is requested; without
                              // network it keeps growing and the check repeats each tick.
                              ncount =0;
                              Message msg = new Message();
                              msg.what =57;
                              mUIHandler.sendMessage(msg);
                          }
                      }
                  }
                  try {
                      sleep(10000);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
              }
            }
        }.start();
    }
    /**
     * Parses name=value pairs separated by ';' into a map, splitting at the first '=' so values
     * may contain more; names are trimmed, values are not, and a later pair replaces an earlier
     * one of the same name. For a=1; b=x=y the map holds a to 1 and b to x=y. A null string gives
     * a null map. Since cookies are appended to mycookies, the newest value of a cookie wins.
     */
    public Map<String,String> getCookieMapByStr(String cookiestr)
    {
        Map<String,String> map;
        if(cookiestr == null)
        {
            map = null;
        }else
        {
            map = new HashMap<String, String>();
            String[] cookiestrs = cookiestr.split(";");
            for (int i = 0 ; i < cookiestrs.length;i++)
            {
                String[] onecookie = cookiestrs[i].split("=", 2);
                if(onecookie.length>1) {
                    try {
                        onecookie[0] = onecookie[0].trim();
                        map.put(onecookie[0], onecookie[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return map;
    }



    /**
     * Derives the bkn token from skey: starting at 5381, each character adds the hash shifted left
     * by 5 plus its code, that is hash times 33 plus code, wrapping in int, and the sign bit is
     * masked off at the end. For skey a this is 5381 × 33 + 97 = 177670.
     */
    int Getg_tkfromskey(String skey)
    {
        int hash = 5381;
       int len = skey.length();
        for (int i = 0; i <len; i++) {
            hash += (hash << 5) + skey.codePointAt(i);
        }
        return hash & 0x7fffffff;
    }
    public String LookupCookie(Map<String,String> cookiemap,String cookname)
    {
        return cookiemap.get(cookname);
    }

    /**
     * Copies the skey, ptwebqq, verifysession and ptvfsession cookies into the given builders in
     * place; a builder whose cookie is absent keeps its old text.
     */
    public void GetSkey(StringBuilder skeyvalue,
                        StringBuilder ptwebqqhash,StringBuilder verifysessionhash,StringBuilder ptvfsessionhash)
    {
        Map<String,String> mycookiemap = getCookieMapByStr(mycookies.toString());
        String skeyvaluestr = LookupCookie(mycookiemap,"skey");
        if (skeyvaluestr != null) {
            skeyvalue.delete(0,skeyvalue.length());
            skeyvalue.append(skeyvaluestr);
        }

        String ptwebqqhashstr = LookupCookie(mycookiemap,"ptwebqq");
        if (ptwebqqhashstr != null) {
            ptwebqqhash.delete(0,ptwebqqhash.length());
            ptwebqqhash.append(ptwebqqhashstr);
        }
        String verifysessionhashstr = LookupCookie(mycookiemap,"verifysession");
        if (verifysessionhashstr != null) {
            verifysessionhash.delete(0,verifysessionhash.length());
            verifysessionhash.append(verifysessionhashstr);
        }
        String ptvfsessionhashstr = LookupCookie(mycookiemap,"ptvfsession");
        if (ptvfsessionhashstr != null) {
            ptvfsessionhash.delete(0,ptvfsessionhash.length());
            ptvfsessionhash.append(ptvfsessionhashstr);
        }

    }
    /**
     * Final login step: needs a non-empty skey cookie, from which the bkn token is derived, then
     * posts ptwebqq and the client id and waits for code 4. Without skey it gives up and marks the
     * next retry as a full login. The group button stays disabled until the group list is read.
     */
    public void ActuallyLoginQQ2()
    {
        GetSkey( skeyvalue,ptwebqqhash,verifysessionhash,m_ptvfsessionstr);
        if(skeyvalue.toString().length() == 0) {
            bNoneedverify = true;
            NormalToast("无法登录，验证码失效或被腾讯暂时限制登录了，请重试");
            // A retry can come here before LoginQQ has made the dialog.
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
        }
        else {
            m_myg_tk = Getg_tkfromskey(skeyvalue.toString());

            imgkeystr.delete(0, imgkeystr.length());
            imgsigstr.delete(0, imgsigstr.length());
            groupbutton.setEnabled(false);
            String processpath = "http://d.web2.qq.com/channel/login2";
            String rstructstr = String.format("{\"status\":\"online\",\"ptwebqq\":\"%s\",\"passwd_sig\":\"\",\"clientid\":\"%d\",\"psessionid\":null}",
                    ptwebqqhash, clientID);
            try {
                rstructstr = URLEncoder.encode(rstructstr, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            rstructstr = "r=" + rstructstr;
            Thread th = new Thread(new templateThread(processpath, rstructstr, mycookies.toString(), 4, mUIHandler));
            th.start();
        }

    }
    /**
     * Reacts to the reply of the password login request. A wrong captcha clears the cookies and
     * starts over; LoginQQ has already reopened the round guard, so that attemptLogin call is
     * accepted. Wrong password, bad parameters and a blocked account only end the spinner.
     */
    public void ActuallyLoginQQ1(String resultstr)
    {
        if(resultstr.contains("验证码"))
        {
            NormalToast("验证码不正确");
            progressDialog.hide();
            progressDialog.dismiss();
            mycookies.delete(0, mycookies.length());
            attemptLogin();

        } else
        if(resultstr.contains("帐号或密码不正确"))
        {
            NormalToast("帐号或密码不正确");
            progressDialog.hide();
            progressDialog.dismiss();
        }else
        if(resultstr.contains("参数不正确"))
        {
            NormalToast("参数不正确");
            progressDialog.hide();
            progressDialog.dismiss();
        }else if(resultstr.contains("您的帐号暂时无法登录"))
        {
            NormalToast("您的帐号暂时无法登录");
            progressDialog.hide();
            progressDialog.dismiss();
        }
        else
        {
            // Otherwise the pattern collects each value between ,' and ', so the first argument of
            // a call-like reply is skipped and index 1 holds the third quoted value, the address
            // fetched next under code 3; with fewer than three matches the chain stops here.
            String expressstr = String.format("(?<=,').+?(?=',)");
            ArrayList<String> aArray = jvfunction.GetRegEX(resultstr, expressstr);
            if (aArray.size() > 2) {
                Thread th = new Thread(new templateThread(aArray.get(1), "",
                        mycookies.toString(), 3, mUIHandler));
                th.start();
            }
        }


    }

    /**
     * Shows the login spinner, reopens the round guard and starts the password script; the result
     * comes back through DemoJavaScriptInterface.toastMessage, not through pstr.
     */
    public void LoginQQ()
    {
       m_bTryloginover = true;
       progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在登录");
        progressDialog.setMessage("正在登录中，请稍后......");
        // 设置ProgressDialog 的进度条风格
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        StringBuilder pstr = new StringBuilder();
        g_ownqqnum = mQQstr;
        GetQQPostPassword(mPassword,m_passhashcode,m_verifycode,pstr);

    }



    /**
     * Reads the account-check reply and stores the verify code, captcha value, password hash code
     * and ptvfsession found in it. Returns false, meaning a captcha is needed, when the first
     * quoted digit is 1 or when no such digit is found; any other digit returns true.
     */
    public boolean NoneedVerify(byte[] responseBytes)
    {
        boolean m_bChecked = true;
        String regex = "(?<=\\(')\\d(?=')";
        StringBuilder rtregexrtvalue = new StringBuilder();
        String  regexrtvalue = new String(responseBytes);
        boolean findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
        if (findregflag)
        {
            int rtverifyvalue = jvfunction.str2Int(rtregexrtvalue.toString());
            regex = "(?<=',')\\S+(?=','\\\\x)";
            findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
            if (findregflag)
            {
                m_verifycode = rtregexrtvalue.toString();
            }
            regex = "(?<=',')\\\\x\\S+(?=',')";
            findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
            // The greedy pattern runs to the last ',' followed by '\x, and its result is kept both
            // as the captcha value and as the password hash code; the fallback patterns below only
            // set the hash code.
            regex = "(?<=',').+(?=','\\\\x)";
             findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
            if(findregflag)
            {
                m_capcdcode = rtregexrtvalue.toString();
            }
            if(findregflag)
            {
                m_passhashcode = rtregexrtvalue.toString();
            } else
            {
                regex = "(?<=',')\\\\x\\S+(?='\\);)";
                findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
                if(findregflag)
                {
                    m_passhashcode = rtregexrtvalue.toString();
                }else
                {
                    regex = "(?<=',')\\\\x\\S+(?=', ')";
                    findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
                    if(findregflag)
                    {
                        m_passhashcode = rtregexrtvalue.toString();
                    }
                }
            }
             regex = "(?<=',')\\w+(?=','0')";
             findregflag = jvfunction.GetFirstRegMatch(regexrtvalue,regex,rtregexrtvalue,true);
             if(findregflag)
             {
                 // The field now points at this method's builder rather than at a copy of its
                 // text.
                 m_ptvfsessionstr = rtregexrtvalue;
             }
            if (rtverifyvalue == 1)
            {
                m_bChecked = false;
            } else
            {
                m_bChecked = true;
            }

        }else
        {
            m_bChecked = false;
        }

        return m_bChecked;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
/**
 * Saves the settings and, when the answer map changed since the last write, rewrites the answer
 * file.
 */
void SaveDataImmediate()
{
       SaveAlldata();
    if(g_bChangedreplymap )
    {
        String replyfilename = OpenFileDialog.selfpath;
        try {
            // The flag stays set while the file is not written, so the next save tries again.
            if (WriteMapFile(m_map, replyfilename))
                g_bChangedreplymap = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

        /**
         * Each pause saves everything, and posts the ongoing notification when a session is live
         * or a login was made, unless the user chose to exit.
         */
        @Override
    protected void onPause() {
        super.onPause();
        if(!bWantexit && ((bStartedService&& !bStopReceiveMsg) || bManualLogined)) //登录过并且不是要退出时才去通知。
        {
            NotifyToSystem();
        }
        SaveDataImmediate();
    }



    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Shows one view of the activity: 0 login, 1 main title, 2 captcha, 3 close captcha, 4
     * settings, 5 back from settings to the view stored in m_lastfragmentname. Only 0 and 1 update
     * that name, and onCreate calls 0 first, so 5 has one to read. The transaction allows state
     * loss because this also runs from handler messages while the activity may be in the
     * background.
     */
    void SwitchFragment(int onetwothree)  //0是主界面，1是标题界面，2是验证码界面
    {
        if(onetwothree == 4)
        {
            bSetting = true;
        }else
        {
            bSetting = false;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (onetwothree == 0 )
        {
            Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
            if (myfragment1 != null) {
                fragmentTransaction.show(myfragment1);
            }
            myfragment1 = fragmentManager.findFragmentByTag("title");
            if (myfragment1 != null) {
                fragmentTransaction.hide(myfragment1);
            }
            myfragment1  = fragmentManager.findFragmentByTag("setting");
            if (myfragment1 != null) {
                fragmentTransaction.hide(myfragment1);
            }
            m_lastfragmentname = "login";
        }else
        if(onetwothree == 1)
        {
            Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
            if (myfragment1 != null) {
                fragmentTransaction.hide(myfragment1);
            }

            myfragment1 = fragmentManager.findFragmentByTag("setting");
            if (myfragment1 != null) {
                fragmentTransaction.hide(myfragment1);
            }

            myfragment1 = fragmentManager.findFragmentByTag("title");
            if (myfragment1 != null) {
                fragmentTransaction.show(myfragment1);
            }
            m_lastfragmentname = "title";

        } else
        if(onetwothree == 2)
        {
            String qqnum = String.format("%s",mQQstr);
            String verifycode =String.format("%s",m_verifycode);
            Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
            if(myfragment1!= null)
            {
                fragmentTransaction.hide(myfragment1);
            }
            // Create a new Fragment to be placed in the activity layout
            myfragment1 = CaptchaShow.newInstance(qqnum,verifycode,m_capcdcode);
            // A new captcha fragment replaces the content view and goes on the back stack;
            // bNotShowingCaptcha turns false, which holds retryLogin, the back-key exit and the
            // watchdog counter until code 3 or a close.
            fragmentTransaction.replace(android.R.id.content, myfragment1, "captcha");
            fragmentTransaction.addToBackStack(null);
            if(!jvfunction.isApplicationShowing(getPackageName(),this))
            {
                Toast.makeText(getApplicationContext(),"机器人登录需要验证码，请输入",Toast.LENGTH_LONG).show();
            }
            bNotShowingCaptcha = false;
        } else
        if(onetwothree == 3)
        {

            // Expects the captcha fragment added by code 2 to be present.
            Fragment myfragment1 = fragmentManager.findFragmentByTag("captcha");
            fragmentTransaction.hide(myfragment1);
            fragmentTransaction.remove(myfragment1);
            myfragment1 = fragmentManager.findFragmentByTag("login");
            if(myfragment1!= null)
            {
                fragmentTransaction.show(myfragment1);
            }
            bNotShowingCaptcha = true;
        }else
        if(onetwothree == 4 )
        {
            Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
            if (myfragment1 != null) {
                fragmentTransaction.hide(myfragment1);
            }
            myfragment1  = fragmentManager.findFragmentByTag("setting");
            if (myfragment1 != null) {
                fragmentTransaction.show(myfragment1);
            }
            myfragment1 = fragmentManager.findFragmentByTag("title");
            if (myfragment1 != null) {
                fragmentTransaction.hide(myfragment1);
            }
        }else
        if (onetwothree == 5)
        {
            if(m_lastfragmentname.equals("login"))
            {
                Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
                if (myfragment1 != null) {
                    fragmentTransaction.show(myfragment1);
                }
                myfragment1 = fragmentManager.findFragmentByTag("title");
                if (myfragment1 != null) {
                    fragmentTransaction.hide(myfragment1);
                }
                myfragment1  = fragmentManager.findFragmentByTag("setting");
                if (myfragment1 != null) {
                    fragmentTransaction.hide(myfragment1);
                }
            } else
            {
                Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
                if (myfragment1 != null) {
                    fragmentTransaction.hide(myfragment1);
                }
                myfragment1 = fragmentManager.findFragmentByTag("title");
                if (myfragment1 != null) {
                    fragmentTransaction.show(myfragment1);
                }
                myfragment1  = fragmentManager.findFragmentByTag("setting");
                if (myfragment1 != null) {
                    fragmentTransaction.hide(myfragment1);
                }
            }
        }


        fragmentTransaction.commitAllowingStateLoss();

    }

     /**
      * Rebuilds the selected-group set from the saved text; none leaves the set empty, and pieces
      * that parse to 0, such as the empty piece after a trailing ';', are skipped, so 111;222;
      * gives 111 and 222.
      */
     void Syn2SelectSet()
    {
        m_selectgrouplistset.clear();
        if(!m_selectgroupliststr.equals("none")) {
            String[] groupstrs = m_selectgroupliststr.split(";");
            for (int i = 0; i < groupstrs.length; i++) {
                long groupnum = jvfunction.str2Long(groupstrs[i]);
                if(groupnum!=0)
                {
                    m_selectgrouplistset.add(groupnum);
                }
            }
        }
    }


    /**
     * Finds the views, loads saved settings and the last account, and wires every listener;
     * onCreate must call it before anything that uses helper, the views or mUIHandler. Defaults
     * when nothing is stored: remember on, auto-login off, prefix on, chat on, web replies on,
     * join requests accepted.
     */
    void FindViewAndBandListener() {

        helper = DataHelper.getInstance(this);

        settingbutton = (Button) findViewById(R.id.setting);
        settingbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnSetting();
            }
        });

        // Both setting buttons open the settings; the field ends up holding the second one.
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

        mQQView = (TextView) findViewById(R.id.account_input);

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
            mQQView.setText(mQQstr);
        }
        // The stored password is reversibly encoded; passing false decodes it for the field.
        if (PWD != null) {
            mPassword =  PWD;
            StringBuilder pwdbd = new StringBuilder(mPassword);
            jvfunction.Reversible_encode(pwdbd, false);
            mPassword =  pwdbd.toString();
            mPasswordView.setText(mPassword);
        }
        // The three radio buttons set the join method and keep each other's checked state in step
        // by hand.
        noactionradiobt.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                g_group_request_method = 0;
                noactionradiobt.setChecked(true);
                rejectradiobt.setChecked(false);
                passradiobt.setChecked(false);
            }
        });

        passradiobt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_group_request_method = 1;
                noactionradiobt.setChecked(false);
                rejectradiobt.setChecked(false);
                passradiobt.setChecked(true);
            }
        });

        rejectradiobt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_group_request_method = 2;
                noactionradiobt.setChecked(false);
                rejectradiobt.setChecked(true);
                passradiobt.setChecked(false);
            }
        });

        // Leaving the bad-word field reparses its text into the set, split on ';', full-width ';'
        // or '|'.
        badwordview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    m_badwordstr =  badwordview.getText().toString();
                    m_badwordstr =  m_badwordstr.trim();
                    m_badwordset = jvfunction.getmytokenStr(m_badwordstr, ";|\uff1b|\\|");
                }
            }
        });

        pinstredit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the pin field stores it; the value 123456789 turns on debug mode and
                // opens the log file if it isn't open.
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
                    // Leaving the owner field reparses it, split on ';' or '|'.
                    m_ownerliststr =  ownerview.getText().toString();
                    m_ownerliststr =  m_ownerliststr.trim();
                    m_ownerqqset = jvfunction.getmytokenLong(m_ownerliststr, ";|\\|");
                }
            }
        });

        // Only digits and the separators '|' and ';' are accepted
        ownerview.setFilters(new InputFilter[]{new InputFilter() {
            // An inserted chunk with any other character is dropped whole, so pasting 123a adds
            // nothing; returning source keeps the chunk as typed.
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
        // One listener class serves all seven checkboxes, setting the flag that matches the box
        // clicked.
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
                // The keyboard's done action in the password field starts a login.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mQQView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the account field fills in the password saved for that number, if one
                // exists and differs from what is typed; 123456789 also turns on debug mode here.
                if (!hasFocus) {
                    String temptext =  mQQView.getText().toString();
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

        mQQSignInButton = (Button) findViewById(R.id.qq_sign_in_button);
        mQQSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


    }


    /**
     * Fills m_map from the answer file; when the file does not exist yet, the built-in answer
     * resource is read, written out as the file, and then read back like on any other start.
     */
    void LoadFileAndOther() {

        //Load Auto Reply File
        replyfilename = OpenFileDialog.selfpath;
        File f = new File(replyfilename);
        if (!f.exists()) {
            //Load Internal ReplyFile
            InputStream inStream = getResources().openRawResource(R.raw.autoreply);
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

    /**
     * Saves the settings, finishes this activity and relaunches the app's launch activity with the
     * restart extra, which makes onCreate log in again even with auto-login off. The receive
     * service is stopped only when bExit is already true.
     */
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

    /**
     * Adds an answer to a question in the shared map and marks the map for saving. Real and
     * escaped line breaks in both texts become the line-break marker, CRLF pairs first so a pair
     * becomes one marker: a\r\nb is stored as a【换行】b.
     */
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

    /**
     * Static state left by an earlier activity in the same process, such as cookies and the group
     * list, is cleared before the views are built; FindViewAndBandListener then loads settings and
     * creates mUIHandler, and only after that can the answer file load and a login start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mycookies.delete(0, mycookies.length());
        if (LoginActivity.g_items != null) {
            LoginActivity.g_items.clear();
            LoginActivity.g_items = null;
        }
        retrytimes = 0;
        bStopReceiveMsg = true;

        SwitchFragment(0);

        lv = (ListView) findViewById(R.id.receivelistview);
        adapter = new RecMsgArrayAdapter(items, this);
        lv.setAdapter(adapter);
        // 给每个项目加事件监听器
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap opens the manual reply screen with the row's message, sender and position;
            // UIHandler case 61 later writes the new answer into the row after that position.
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
        // Starting the clock here means kick or drop notices in the first 180 seconds don't
        // trigger a relogin.
        m_lastretrylogin_time=d.getTime();
        // Logs in at start when relaunched by restartprocess or when auto-login is on, provided
        // both account and password were loaded.
        if ((rrestartflag||bAutologin) && mQQstr != null && mQQstr.length() > 0 && mPassword != null && mPassword.length() > 0) {

            bManualLogined=true;
            attemptLogin();
            if (bMonitorThreadflag == false) {
                MonitorNoResponse();//监视是否程序无响应
            }
            bMonitorThreadflag = true;
        }



        if (m_bDebuging) try {
            String logselfpath = OpenFileDialog.selfrootpath + "log.txt";
            m_logbw = new BufferedWriter(new FileWriter(logselfpath, true));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Opens the group checklist, building g_items from the real-number-to-name map when it is null
     * or empty; each group starts checked if no selection was ever saved or if it is in the saved
     * set.
     */
    public void OnGroupList()
    {
        Intent intent = new Intent();
        if (g_items == null||g_items.size()==0) {//这里很少需要重新生成,除了集合为空的时候
            g_items = new KeepHashMap<Long, Item>();
            bSelectAll = false;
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
    /**
     * Shows the settings and copies current values into the widgets, since admin chat commands may
     * have changed them since the widgets were last set.
     */
    public void OnSetting()
    {
        SwitchFragment(4);
        prefixtextbox.setChecked(this.bMustPrefixTxt);
        stoptalkbox.setChecked(bStoptalk);
        openwebreplybox.setChecked(bOpenWebReply);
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
        // While a round is in flight, two of every three calls are turned away: the first accepted
        // call leaves the counter at 1, a tap at 1 is refused and raises it to 2, and the next tap
        // at 2 starts a new round.
        if (m_bTryloginover==false && attemptretrytimes%3!=2)
        {
            attemptretrytimes++;
            DebugToast("已经在尝试登录，请等待此轮尝试结束后再重试");
            Toast.makeText(getApplicationContext(), "已经在尝试登录，请等待此轮尝试结束后再重试！", Toast.LENGTH_SHORT).show();
            return ;
        }
        // Marks a round as running. Only a finished round, a form error (or the captcha dialog being closed)
        // sets this back to true so the next call is accepted.
        m_bTryloginover = false;
        lastptwebqqhash = "";
        attemptretrytimes++;

        DebugToast("准备登录");
        // No new login while the receive service runs and poll results are being handled.
        if (bStartedService && bStopReceiveMsg==false) {
            DebugToast("bStartedService为true，返回");
            return;
        }
        m_readgroupover=false;
        // Reset errors.
        mQQView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mQQstr = mQQView.getText().toString();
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
            mQQView.setError(getString(R.string.error_field_required));
            focusView = mQQView;
            cancel = true;
        } else if (!isQQValid(mQQstr)) {
            mQQView.setError(getString(R.string.error_invalid_email));
            focusView = mQQView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error. No round runs, so the next attempt is accepted.
            focusView.requestFocus();
            m_bTryloginover = true;
        } else {
            // A random number is sent as r; the check reply comes back under code 1.
            int randdd=(int)(Math.random()*32678);
            String url=String.format ("https://ssl.ptlogin2.qq.com/check?pt_tea=1&uin=%s&appid=501004106&js_ver=10118&js_type=0&login_sig=3w7ek7oQbOzdtCFW92wOacUgeAdjIs1WhLwIVjn-sz4PAGVrnuRdSPPLmf9hRnQl&u1=http%%3A%%2F%%2Fw.qq.com%%2Fproxy.html&r=%s"
                    ,mQQstr, randdd);
            Thread th =new Thread(new templateThread(url,"", mycookies.toString(), 1, mUIHandler));


            th.start();
            DebugToast("checking");
        }
    }

    /**
     * A uri starting with the title fragment's class name carries a file to import; ReadMapFile
     * clears the map, so the import replaces all answers, which are then written to the answer
     * file and read back from it.
     */
    @Override
    public void onFragmentInteraction(String uri)
    {
        StringBuilder resulturi = new StringBuilder(uri);
        if (jvfunction.TrimLeftOrRight(resulturi, TitleFragment.class.getSimpleName(), true) == true)//导入文本
        {
            String m_selectfilename = resulturi.toString();
            try {
                ReadMapFile(m_selectfilename, null, m_map);
                WriteMapFile(m_map, replyfilename);
                ReadMapFile(replyfilename, null, m_map);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The value close means the captcha was dismissed: the round ends and receiving stays stopped.
     * Any other value is the typed code, which continues the login.
     */
    @Override
    public void onRtVcode(String uri) {
        if (uri.equals("close"))
        {
           m_bTryloginover = true;
           bNotShowingCaptcha = true;
           bStopReceiveMsg = true;
        }
        else {
            SwitchFragment(3);
            m_verifycode = uri;
            LoginQQ();
        }
    }

    /**
     * Bridge the bundled password script calls as control.toastMessage with its result.
     */
    public final class DemoJavaScriptInterface
    {
        /**
         * Bridge methods are called on a WebView background thread, so the work moves to the main
         * thread. The session value sent is m_ptvfsessionstr if it has text, else the ptvfsession
         * cookie, else the verifysession cookie; the login reply comes back under code 2.
         */
        @JavascriptInterface
        public void toastMessage (String message)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rtPassword=message;
                    String fvsession = m_ptvfsessionstr.toString();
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
                    th.start();
                }
            });
        }
    }

    /**
     * Loads the bundled page into the hidden WebView with JavaScript on and the bridge registered
     * as control; once the page finishes, CallGetEncryption runs the script's getEncryption, which
     * reports back through the bridge.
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
                CallGetEncryption(myWebView,password,mQQstr, verifycode);
            }
        });
        myWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "control");//this "control" will be seen by javascript, then you could use control.methodname
        myWebView.loadUrl("file:///android_asset/tettt.html");
        myWebView.setVisibility(View.INVISIBLE);
    }
    /**
     * Runs getEncryption with the password, account number, verify code and an empty fourth
     * argument, each escaped for a double-quoted literal.
     */
    void CallGetEncryption(WebView webView,String password,String mqqstr, String verifycode)
    {
        String call = "javascript:getEncryption(\"" + escapeJsString(password) + "\",\"" + escapeJsString(mqqstr) + "\",\"" + escapeJsString(verifycode) + "\",\"" + "" +
                "\")";
        webView.loadUrl(call);
    }

    // escape a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value)
    {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * Numbers below 10000 are refused, so 9999 fails and 10000 passes.
     */
    private boolean isQQValid(String qqnum) {
        return jvfunction.str2Long(qqnum)>=10000;
    }
    /**
     * Passwords need at least five characters; an empty password is not checked here.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_tab_list, menu);
        return true;
    }
    /**
     * Unregisters the broadcast receiver, stops the watchdog and poll handling, removes the
     * notification by the id NotifyToSystem used, and closes the log.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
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

    /**
     * The settings item acts as full exit: with a running service it logs out and closes through
     * WaitToFinish, otherwise it saves and finishes. action_quitqq only logs out and clears
     * bManualLogined so the watchdog does not log in again. The import item hands over to the
     * title fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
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
            m_readgroupover = false;
            ClearAndStopService(false);
            bManualLogined=false;
        }
        else if (id == R.id.action_importtxt)
        {
            TitleFragment maintitlefragment=(TitleFragment)getSupportFragmentManager().findFragmentByTag("title");
            maintitlefragment.ClickImport();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Main-thread end of every worker request, chosen by message code. The login chain runs 1 for
     * the account check, the captcha if needed, 2 for the password login, 3 for the address
     * fetched next, 4 for login2 and 5 for the group list; 22 and 62 are replies to sends and join
     * decisions, 55 closes, 57 logs in again, 58 and 59 show status, 60 and 61 update the list, 63
     * saves and 66 ends a logout.
     */
    public class UIHandler extends Handler  {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			Bundle bundle;
			String bufout=null;
			String statusstr;
			switch(msg.what) {
                case 55:
                    bExit=true;
                    finish();
                    break;
                case 0:
                case 1: {
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    if (responseBytes != null) {
                        // The check decides between the captcha view and going straight to
                        // LoginQQ; cookies from the reply are appended first.
                        bNoneedverify = NoneedVerify(responseBytes);
                        String newcookie = new String(bundle.getByteArray("cookie"));
                        if (newcookie != null && newcookie.length() > 0)
                            mycookies.append(newcookie);
                        if(!bNoneedverify) {
                            DebugToast("SwitchFragment验证中");
                            SwitchFragment(2);
                        }
                        else
                        {
                            LoginQQ();
                        }
                        DebugToast("验证中");
                        break;
                    } else {
                        NormalToast("登录时网络连接未返回数据，可能需要重新启动此软件！");
                        DebugToast("登录时网络连接未返回数据，可能需要重新启动此软件");
                        bNoneedverify = true;
                    }
                    //注意，这里没有break
                }
                // Reached from case 0/1 with a null "img" as well; responseBytes is null there too, so
                // this case only breaks.
                case 22: {
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    String sentstr=bundle.getString("sendingstr");
                    if (responseBytes != null) {
                        bufout=null;
                        try {
                            bufout = new String(responseBytes,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        if(sentstr.equals("机器人将自动下线并关闭程序！"))
                        {
                            ClearAndStopService(true);
                        }	else
                            if(sentstr.equals("机器人将自动重新启动并登录！"))
                            {
                                restartprocess();
                            }
                    }
                    break;
                }
                case 2: {
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    if (responseBytes != null) {
                        bufout=null;
                        try {
                            bufout = new String(responseBytes,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        String newcookie = new String(bundle.getByteArray("cookie"));
                        if (newcookie != null && newcookie.length() > 0)
                            mycookies.append(newcookie);
                        DebugToast("ActuallyLoginQQ1");
                        ActuallyLoginQQ1(bufout);
                    }
                    break;
                }
                // Case 3 runs login2 even when the fetch returned nothing, using the cookies held.
                case 3: {
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    if (responseBytes != null) {
                        bufout=null;
                        try {
                            bufout = new String(responseBytes,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        String newcookie = new String(bundle.getByteArray("cookie"));
                        if (newcookie != null && newcookie.length() > 0)
                            mycookies.append(newcookie);
                    }
                    DebugToast("ActuallyLoginQQ2");
                    ActuallyLoginQQ2();
                    break;
                }
                // An empty group map means the read failed: it is retried twice, and a third empty
                // result restarts the process. Otherwise the group button is enabled and poll
                // results start being handled.
                case 5: {
                    statusstr=String.format("m_GidRealNummap:%d regetgrouptimes:%d",m_GidRealNummap.size(),regetgrouptimes);
                    DebugToast(statusstr);
                    if (m_GidRealNummap.size() == 0) {
                        NormalToast("未获取任何群信息，可能需要重新登录！");
                        if(regetgrouptimes<2)
                        {
                            ++regetgrouptimes;
                            statusstr=String.format("m_GidRealNummap:%d regetgrouptimes:%d",m_GidRealNummap.size(),regetgrouptimes);
                            DebugToast(statusstr);
                            EnumGroupInfo();
                        }
                        else
                        {
                            restartprocess();
                        }
                        break;
                    }
                    regetgrouptimes=0;
                    groupbutton.setEnabled(true);
                    m_readgroupover=true;
                    bStopReceiveMsg=false;
                    break;
                }
                case 4: {
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    if (responseBytes != null) {
                        bufout=null;
                        try {
                            bufout = new String(responseBytes,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        String newcookie = new String(bundle.getByteArray("cookie"));

                        // Success requires the reply to carry a cookie; the session id and vfwebqq
                        // are then read from its result object.
                        if (newcookie != null && newcookie.length() > 0) {
                            mycookies.append(newcookie);
                            psessionidstr.setLength(0);
                            try {
                                JSONObject myJsonobj = new JSONObject(bufout);
                                JSONObject myJsonarray = myJsonobj.getJSONObject("result");
                                String vfwebqqvaluestr = myJsonarray.getString("vfwebqq");
                                // replace() keeps the same builder object, so any other reference
                                // to it sees the new value. The session id is emptied first, so if
                                // parsing throws, no earlier session id is taken for this login.
                                if(vfwebqqvaluestr!=null) vfwebqqstr.replace(0, vfwebqqstr.length(), vfwebqqvaluestr);
                                String psessionidstrvalue = myJsonarray.getString("psessionid");
                                if(psessionidstrvalue!=null) psessionidstr.replace(0, psessionidstr.length(), psessionidstrvalue);
                            } catch (Exception e) {e.printStackTrace();
                            }
                            m_psessionstr=psessionidstr.toString();
                            progressDialog.hide();
                            progressDialog.dismiss();
                            // With a session id the receive service starts once, the poll body is
                            // built and the group list is read; login time, retry counters and the
                            // watchdog are set up here.
                            if (m_psessionstr.length() > 0) {
                                Intent intent = new Intent(LoginActivity.this, ReceiveMsg.class);
                                intent.putExtra("psessionidstr", m_psessionstr);
                                if (mycookies.length() > 0) {
                                    Date curdate = new Date();
                                    fullinittime = (int) (curdate.getTime() / 1000);
                                    regetgrouptimes=0;
                                    g_nodatasotoslow=false;
                                    g_receivemsgdata = String.format(
                                            "{\"clientid\":%d,\"psessionid\":\"%s\",\"key\":0,\"ids\":[]}",
                                            clientID, m_psessionstr);
                                    try {
                                        g_receivemsgdata = URLEncoder.encode(g_receivemsgdata, "UTF-8");
                                    } catch (Exception e) {e.printStackTrace();
                                    }
                                    g_receivemsgdata = "r=" + g_receivemsgdata;
                                    if (bStartedService == false) {
                                        bStartedService = true;
                                        startService(intent);
                                    }
                                    EnumGroupInfo();
                                    m_lastretrylogin_time=(new Date()).getTime();
                                    bStopReceiveMsg=false;
                                    retrytimes=0;bQuitted=false;
                                    bManualLogined=true;
                                    if(bMonitorThreadflag==false)
                                        MonitorNoResponse();
                                    bMonitorThreadflag=true;
                                    bNotyetRetryLogin=true;
                                }
                                NormalToast("登录成功！");
                                SwitchFragment(1);
                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                // 显示或者隐藏键盘
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                // The password is stored in the account map only after a
                                // successful login.
                                SavePassword(mQQstr,mPassword);
                            } else {
                                NormalToast("登录失败，可能你的手机系统不支持或者qq号暂时被腾讯限制了，请重试");
                            }
                            break;
                        } else {
                            NormalToast("登录异常，你需要重新登录！");
                            DebugToast(bufout);
                            bNoneedverify = true;
                        }
                    } else {
                        NormalToast("网络连接未返回数据，可能需要重新启动此软件！");
                        DebugToast("网络连接未返回数据，可能需要重新启动此软件");
                        bNoneedverify = true;
                    }
                    break;
                }
                case 62: {
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    if (responseBytes != null) {
                        bufout=null;
                        try {
                            bufout = new String(responseBytes,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                    }
                    break;
                }
                // Posted by the watchdog thread, so retryLogin runs on the main thread.
                case 57:{
                    //一段时间无通讯
                    NormalToast("一段时间无通讯，准备重新登录");
                    retryLogin();
                    break;
                }
                case 58:{
                    bundle = msg.getData();
                    statusstr=bundle.getString("nowstatus");
                    DebugToast(statusstr);
                    break;
                }
                case 59:{
                    bundle = msg.getData();
                    String alertstr=bundle.getString("nowstatus");
                    Toast.makeText(getApplicationContext(), alertstr, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The line-break marker is turned back into real line breaks for display before
                // the rows are added.
                case 60:{
                    bundle = msg.getData();
                    String askstr = bundle.getString("updateaskstr");
                    String updateanswerstr = bundle.getString("updateanswerstr");
                    long m_groupuin = bundle.getLong("groupuin");
                    long m_sendqq = bundle.getLong("sendqq");
                    boolean m_qunflag = bundle.getBoolean("qunflag");
                    String Timestr=bundle.getString("timestr");
                    askstr=askstr.replace("【换行】", "\r\n");
                    AddoneItem(askstr,updateanswerstr,Timestr,m_groupuin,m_sendqq,m_qunflag);
                    break;
                }
                // Sends a manually entered answer and writes it into the answer row, which sits
                // right after the message row at position; the bounds check skips the update when
                // the list was emptied in between.
                case 61:{
                    bundle = msg.getData();
                    String askstr = bundle.getString("updateaskstr");
                    String updateanswerstr = bundle.getString("updateanswerstr");
                    long m_groupuin = bundle.getLong("groupuin");
                    long m_sendqq = bundle.getLong("sendqq");
                    boolean m_qunflag = bundle.getBoolean("qunflag");
                    Send3Msg(updateanswerstr,m_groupuin,m_sendqq,m_qunflag);
                    int m_position=bundle.getInt("position");
                    if(m_position>=0&&m_position+1<items.size()) {
                        items.get(m_position + 1).msg = updateanswerstr;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 63:
                    SaveDataImmediate();
                    break;
                // Logout done: bQuitted lets WaitToFinish proceed, the cookies are cleared and the
                // login view returns.
                case 66:
                    bQuitted=true;
                    bundle = msg.getData();
                    byte[] responseBytes = bundle.getByteArray("img");
                    if (responseBytes != null) {
                        bufout=null;
                        try {
                            bufout = new String(responseBytes,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                    }
                    mycookies.delete(0, mycookies.length());
                    SwitchFragment(0);
                    break;
                default:{
                    break;
                }
            }
		}
	}

    /**
     * Fields of one poll item as filled by analyzeMessage and classified by analyzeretdata; the
     * constructor sets numbers to 0 and strings to "", so string comparisons on a fresh record
     * never meet null.
     */
    public class qqretdata {
        int      service_type;
        int      lc_id=0;
        long     request_uin=0;
        long     GroupID=0;
        long     RealUin=0;

        long     account;

        /**
         * Besides the codes listed on this line, 7 is any other reply, 8 a file message or retcode
         * 116, and 9 a file-transfer notice.
         */
        int      rtstatus;   //0 被踢下线 1、3 私聊消息 2 群聊消息 4 加群请求 5 暂无新消息 6 掉线
        int      retcode;   //错误代码
        long     FromUin;
        long     ToUin;
        long	 GroupCode;
        int      InfoSeq;
        long     MsgId;
        long     MsgId2;
        int      MsgType;
        long     ReplyIp;
        long     SendUin;
        int      Seq;
        int      Time;
        String	 polltype;
        String	 Content;
        String	 typestr;

        String	 file_name;
        String	 mode;

        String	 Timestr;

        qqretdata() {
            request_uin=0;
            account=0;
            rtstatus=0;
            retcode=0;
            FromUin=0;
            ToUin=0;
            GroupCode=0;
            InfoSeq=0;
            MsgId=0;
            MsgId2=0;
            MsgType=0;
            ReplyIp=0;
            SendUin=0;
            Seq=0;
            Time=0;
            polltype="";
            Content="";
            typestr="";
            file_name="";
            mode="";
            Timestr="";
        }
    }

    /**
     * Handles each poll broadcast on the main thread. Nothing is processed until the group list is
     * read and receiving is on; then at most 21 items of a reply are handled in order.
     */
    private class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            g_Receive_times++;
            if(m_readgroupover == false)
                return;
            if(bStopReceiveMsg)
                return;

            Bundle bundle = intent.getExtras();

            String bufout;
            byte[]responseBytes = bundle.getByteArray("img");
            if (responseBytes != null){
                g_nodatasotoslow=false;

                bufout = null;
                try {
                    bufout = new String(responseBytes, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.print(bufout);
                ArrayList<qqretdata> myqqretdatavect=analyzeVectorretdata(bufout);
                int ncount=0;
                for(int i=0;i<myqqretdatavect.size() && i<=20;i++){//最多处理21条
                    boolean quntalkok=false;
                    boolean privatetalkok=false;
                    // A group message is allowed unless friend-only mode is on, and then filtered
                    // by the selection: the unchecked rows of g_items when it exists, otherwise
                    // the saved set unless no selection was ever saved. A group whose real number
                    // is unknown or 0 is let through.
                    if(bOnlyfriendprivate==false && myqqretdatavect.get(i).rtstatus==2){//必须是群聊天才能/勾选群聊
                        quntalkok=true;
                        if(g_items!=null || !m_selectgroupliststr.equals("none")) {
                            Long realgroupnum = m_GidRealNummap.get(myqqretdatavect.get(i).FromUin);
                            if (realgroupnum != null && realgroupnum != 0) {
                                if(g_items!=null){
                                    Item tempitem=g_items.get(realgroupnum);
                                    if(tempitem!=null && tempitem.checked==false){
                                        quntalkok=false;
                                    }
                                }else if(m_selectgrouplistset.contains(realgroupnum)==false)
                                    quntalkok=false;
                            }
                        }
                    }
                    // Private and group-session messages are allowed unless group-only mode is on.
                    if(bForbiddenprivate==false && (myqqretdatavect.get(i).rtstatus==1
                            ||myqqretdatavect.get(i).rtstatus==3)){
                        privatetalkok=true;
                    }

                    // A kick or drop starts a relogin only for the first such notice since the
                    // last login and only more than 180 seconds after the previous one; in every
                    // case the rest of this reply is dropped.
                    if(myqqretdatavect.get(i).rtstatus==0 || myqqretdatavect.get(i).rtstatus==6){//被迫下线 或者中断
                        if(bNotyetRetryLogin){
                            bNotyetRetryLogin=false;
                            Date d = new Date();
                            if( ( d.getTime() - m_lastretrylogin_time)>180*1000) {//3分钟内不重复重新登录
                                m_lastretrylogin_time=d.getTime();
                                if(myqqretdatavect.get(i).rtstatus==0){
                                    NormalToast("此帐号在其它地方上线了，你已经被踢下线，如果你想重新上线，你必须重新登录！");
                                    retryLogin();
                                }else{
                                    NormalToast("掉线了，如果想重新上线，必须重新登录！");
                                    bNoneedverify=true;
                                    retryLogin();
                                }
                                return;
                            }
                        }
                        return;
                    }

                    if(m_bDebuging) {
                        if (myqqretdatavect.get(i).Content != null)
                            m_lastactionstr = myqqretdatavect.get(i).retcode+myqqretdatavect.get(i).Content;
                        else if (myqqretdatavect.get(i).typestr != null)
                            m_lastactionstr = myqqretdatavect.get(i).retcode+myqqretdatavect.get(i).typestr;
                        else
                            m_lastactionstr = myqqretdatavect.get(i).retcode+"none";
                    }
                    // Any item except status 7 counts as activity for the watchdog.
                    bHaveaction=true;
                    if(myqqretdatavect.get(i).rtstatus==7)
                        bHaveaction=false;

                    // With method 1 a join request is accepted when no pin is set or its text
                    // contains the pin, ignoring case, so pin abc accepts a request saying ABC123;
                    // a mismatch is rejected only if a reject reason is set. Method 2 rejects
                    // every request, with the reason text even if empty.
                    if(myqqretdatavect.get(i).rtstatus==4){
                        if(myqqretdatavect.get(i).typestr.equals("group_request_join")){
                            boolean bErrorpin=false;
                            String denyreason=g_rejectstr;

                            if(g_group_request_method==0){
                            }else if(g_group_request_method==1){
                                if(g_pinstr.length()==0 || myqqretdatavect.get(i).Content.toLowerCase().contains(g_pinstr.toLowerCase())){
                                    Date d = new Date();
                                    String timestr=String.format("%d",d.getTime());
                                    String str=String.format("http://d.web2.qq.com/channel/op_group_join_req?group_uin=%d&&req_uin=%d&msg=&op_type=2&clientid=%d&psessionid=%s&t=%s",
                                            myqqretdatavect.get(i).FromUin,	//long o_group_code,
                                            myqqretdatavect.get(i).request_uin, //long req_uin,
                                            clientID,	//int clientid,
                                            psessionidstr,
                                            timestr);
                                    new Thread(// 创建一个线程
                                            new templateThread(str,"",mycookies.toString(),62,mUIHandler)).start();
                                }else{
                                    if(!g_rejectstr.isEmpty()){
                                        bErrorpin=true;
                                    }
                                }
                            }else if(g_group_request_method==2){
                                bErrorpin=true;
                            }
                            if(bErrorpin){

                                Date d = new Date();
                                String timestr=String.format("%d",d.getTime());
                                String str=String.format("http://d.web2.qq.com/channel/op_group_join_req?group_uin=%d&&req_uin=%d&msg=%s&op_type=3&clientid=%d&psessionid=%s&t=%s",
                                        myqqretdatavect.get(i).FromUin,	//long o_group_code,
                                        myqqretdatavect.get(i).request_uin, //long req_uin,
                                        Uri.encode(denyreason),
                                        clientID,	//int clientid,
                                        psessionidstr,
                                        timestr);
                                new Thread(// 创建一个线程
                                        new templateThread(str,"",mycookies.toString(),62,mUIHandler)).start();
                            }
                        }
                        continue;
                    }

                    // Status 5 means no new messages; it only shows a toast.
                    if(myqqretdatavect.get(i).rtstatus==5){
                        if(m_GidRealNummap.size()==0){
                            NormalToast("未获取任何群信息，可能需要重新登录！");
                        }else{
                            NormalToast("暂未收到新消息");
                        }
                        continue;
                    }
                    // Statuses 7, 8 and 9 are neither group nor private chat, so they stop here
                    // too.
                    if(quntalkok==false && privatetalkok==false)
                        continue;
                    Date d = new Date();
                    int tnow=(int)(d.getTime()/1000);
                    // During the first 180 seconds after login, messages stamped before the login
                    // are skipped: with login at 1000 s, a message at 990 is skipped at 1100 and
                    // handled at 1200. A Time of 0 or less is never skipped.
                    if(!( 	myqqretdatavect.get(i).Time<=0 ||
                            myqqretdatavect.get(i).Time>=fullinittime ||
                            (tnow-fullinittime)>=180
                    ) ){
                        ncount++;
                        System.out.print(myqqretdatavect.get(i).Time+"<"+fullinittime);
                        continue;	//启动后180秒内，早于启动时间的旧消息不回复
                    }
                    if(myqqretdatavect.get(i).Content!=null && myqqretdatavect.get(i).Content.length()>0) {
                        // For group messages the group id is FromUin and the member SendUin; for
                        // group-session messages the group id is GroupID and the sender FromUin;
                        // friend messages keep group id 0, which routes the reply to a friend
                        // send.
                        long groupuin = 0, sendqq = myqqretdatavect.get(i).FromUin;
                        boolean qunflag = false;
                        long curgcode = myqqretdatavect.get(i).GroupCode;
                        long sharekey = myqqretdatavect.get(i).FromUin;
                        if (myqqretdatavect.get(i).rtstatus == 2) {
                            groupuin = myqqretdatavect.get(i).FromUin;
                            qunflag = true;
                            sendqq = myqqretdatavect.get(i).SendUin;
                        } else if (myqqretdatavect.get(i).rtstatus == 3) {
                            groupuin = myqqretdatavect.get(i).GroupID;
                            sendqq = myqqretdatavect.get(i).FromUin;
                        }
                        StringBuilder trimleftstr = new StringBuilder(myqqretdatavect.get(i).Content);
                        // A leading '#' is stripped and remembered, and ASCII colons become
                        // full-width so command words typed with either form match.
                        boolean  bhaveprefix = jvfunction.TrimLeftOrRight(trimleftstr,"#",true);
                        String finalstr=trimleftstr.toString();
                        finalstr = finalstr.replace(":", "：");
                        boolean bAdminword=IsAdminWord(finalstr);
                        boolean bBadword=IsBadWord(finalstr);
                        // Bad words are punished only in groups, and not when the sender's cached
                        // real number belongs to an owner; only the cache is read here, with no
                        // network lookup.
                        if(bBadword){
                            if(qunflag==false)
                                bBadword=false;
                            else {
                                Long realnum=m_UinRealNumMap.get(sendqq);
                                if(realnum!=null && m_ownerqqset.contains(realnum)){	//自己发的话，才忽略
                                    bBadword=false;
                                }
                            }
                        }
                        //以下情况，被过滤
                        if(privatetalkok==false && bhaveprefix==false && bMustPrefixTxt && bAdminword==false && bBadword==false){
                            // Group messages without the '#' prefix are logged with a notice and
                            // not answered when the prefix setting is on; admin commands and bad
                            // words pass this check and the chat-off check below.
                            AddoneItem(finalstr,"必须以#号开头的句子机器人才回复",myqqretdatavect.get(i).Timestr,groupuin,sendqq,qunflag);
                            continue;
                        }

                        if(bStoptalk && bAdminword==false && bBadword==false){
                            AddoneItem(finalstr,"机器人聊天功能已关闭",myqqretdatavect.get(i).Timestr,groupuin,sendqq,qunflag);
                            continue;
                        }


                        //替换转义的换行符
                        finalstr = finalstr.replace("\\r\\n", "【换行】");
                        // Escaped line breaks become the marker, the form question keys take in
                        // the answer map.
                        finalstr = finalstr.replace("\\r", "【换行】");
                        finalstr = finalstr.replace("\\n", "【换行】");
                        // The empty preset makes the reply thread look the answer up itself.
                        SendMsgBack(finalstr,"",myqqretdatavect.get(i).Timestr, sendqq, groupuin,qunflag,curgcode,sharekey,bBadword);
                    }
                }
                // Any reply with data resets the empty-poll counter.
                retrytimes=0;
            }else{

                // After 3000 consecutive empty polls, and with the network up, a relogin starts;
                // the counter is set to -1 so the increment below leaves it at 0.
                String nonestr=bundle.getString("none");
                if(nonestr!=null && nonestr.equals("none")) {
                    if(m_bDebuging)
                        NormalToast("暂无通讯数据");
                    g_nodatasotoslow=true;
                    if(retrytimes>=3000){
                        bHaveaction=true;
                        DebugToast("通讯中断，需要重新登录");
                        if(IsConnected()==true){
                            retrytimes=-1;
                            retryLogin();
                        }
                    }
                    retrytimes++;
                }
                // none2 only marks polling as paused or slow.
                nonestr=bundle.getString("none2");
                if(nonestr!=null && nonestr.equals("none2")) {
                    DebugToast("暂停数据通讯");
                    g_nodatasotoslow=true;
                }
            }
        }
    }
}
