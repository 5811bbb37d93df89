package example.lan.myapplication;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that drives the login sequence and hosts the setting, title, login and captcha
 * fragments, whose callbacks it receives through the listener interfaces.
 */
public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener,
        TitleFragment.OnFragmentInteractionListener,Login2Fragment.OnFragmentInteractionListener,
        CaptchaShow.OnRtVcodeListener {
	/**
	 * Static, so cookies gathered during login outlive a single activity instance; each server
	 * response appends to it and case 66 empties it.
	 */
	public static StringBuffer mycookies=new StringBuffer();
	private String mQQstr;
	private String mPassword;
	StringBuilder vfwebqqstr;
	StringBuilder psessionidstr;

	static boolean bStopReceiveMsg=false;
	public static boolean bStartedService=false;
	public static boolean g_nodatasotoslow=false;
	static  long m_lastretrylogin_time;
	public static int	retrytimes;
    int fullinittime;
    boolean bQuitted;
    static String g_receivemsgdata;
    private String m_psessionstr;
    protected Button groupbutton;
    public	boolean	bNoneedverify;
    int regetgrouptimes;
    RecMsgArrayAdapter adapter;
    boolean m_readgroupover;
    private Map<Long,Long> m_GidRealNummap;
    private List<MsgItem> items;
    boolean bNotyetRetryLogin,bManualLogined,bMonitorThreadflag,bExit;
    ProgressDialog progressDialog;
    /**
     * Dispatches on msg.what. Most cases read the response body from the "img" byte array as UTF-8
     * and new cookies from "cookie".
     */
    public class UIHandler extends Handler  {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			Bundle bundle;
			String bufout=null;
			String statusstr;
			switch(msg.what) {
                // bExit is set before finish() so anything checking it sees the exit as intended.
                case 55:
                    bExit=true;
                    finish();
                    break;
                case 0:
                case 1: {
                    bundle = msg.getData();
                    byte[] color = bundle.getByteArray("img");
                    if (color != null) {
                        // The result of NoneedVerify decides the path: the captcha fragment (2)
                        // when verification is needed, otherwise LoginQQ() straight away.
                        bNoneedverify = NoneedVerify(color);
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
                // Reached from case 0/1 with a null "img" as well; color is null there too, so
                // this case only breaks.
                case 22: {
                    bundle = msg.getData();
                    byte[] color = bundle.getByteArray("img");
                    String sentstr=(String)bundle.getString("sendingstr");
                    if (color != null) {
                        bufout=null;
                        try {
                            bufout = new String(color,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        // Exact text match: the first message stops the service and clears state,
                        // the second restarts the process.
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
                    byte[] color = bundle.getByteArray("img");
                    if (color != null) {
                        bufout=null;
                        try {
                            bufout = new String(color,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        String newcookie = new String(bundle.getByteArray("cookie"));
                        if (newcookie != null && newcookie.length() > 0)
                            mycookies.append(newcookie);
                        DebugToast("ActuallyLoginQQ1");
                        // The decoded body is handed on to the next login step.
                        ActuallyLoginQQ1(bufout);
                    }
                    break;
                }
                case 3: {
                    bundle = msg.getData();
                    byte[] color = bundle.getByteArray("img");
                    if (color != null) {
                        bufout=null;
                        try {
                            bufout = new String(color,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        String newcookie = new String(bundle.getByteArray("cookie"));
                        if (newcookie != null && newcookie.length() > 0)
                            mycookies.append(newcookie);
                    }
                    DebugToast("ActuallyLoginQQ2");
                    // Called even when "img" is null, so the login sequence always moves on to
                    // this step.
                    ActuallyLoginQQ2();
                    break;
                }
                case 5: {
                    statusstr=String.format("m_GidRealNummap:%d regetgrouptimes:%d",m_GidRealNummap.size(),regetgrouptimes);
                    DebugToast(statusstr);
                    if (m_GidRealNummap.size() == 0) {
                        NormalToast("未获取任何群信息，可能需要重新登录！");
                        // Up to two re-reads of the group list, then a restart. With
                        // regetgrouptimes 0 and 1 it becomes 1 and 2 and EnumGroupInfo runs again;
                        // a third empty result calls restartprocess().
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
                    // On success the counter is reset so a later empty list gets its two retries
                    // again.
                    regetgrouptimes=0;
                    groupbutton.setEnabled(true);
                    m_readgroupover=true;
                    bStopReceiveMsg=false;
                    break;
                }
                case 4: {
                    bundle = msg.getData();
                    byte[] color = bundle.getByteArray("img");
                    if (color != null) {
                        bufout=null;
                        try {
                            bufout = new String(color,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                        String newcookie = new String(bundle.getByteArray("cookie"));

                        if (newcookie != null && newcookie.length() > 0) {
                            mycookies.append(newcookie);
                            try {
                                JSONObject myJsonobj = new JSONObject(bufout);
                                JSONObject myJsonarray = myJsonobj.getJSONObject("result");
                                String vfwebqqvaluestr = myJsonarray.getString("vfwebqq");
                                // replace() keeps the same builder object, so any other reference
                                // to it sees the new value. If parsing throws, the builders keep
                                // their previous contents.
                                if(vfwebqqvaluestr!=null) vfwebqqstr.replace(0, vfwebqqstr.length(), vfwebqqvaluestr);
                                String psessionidstrvalue = myJsonarray.getString("psessionid");
                                if(psessionidstrvalue!=null) psessionidstr.replace(0, psessionidstr.length(), psessionidstrvalue);
                            } catch (Exception e) {e.printStackTrace();
                            }
                            m_psessionstr=psessionidstr.toString();
                            // The dialog is closed before the branch, so it goes away on both the
                            // success and failure paths.
                            progressDialog.hide();
                            progressDialog.dismiss();
                            // An empty session id means the login result gave no usable session.
                            if (m_psessionstr.length() > 0) {
                                Intent intent = new Intent(LoginActivity.this, ReceiveMsg.class);
                                intent.putExtra("psessionidstr", m_psessionstr);
                                if (mycookies.length() > 0) {
                                    Date curdate = new Date();
                                    // Seconds since the epoch, cast to int.
                                    fullinittime = (int) (curdate.getTime() / 1000);
                                    regetgrouptimes=0;
                                    g_nodatasotoslow=false;
                                    // Builds the receive-message poll body. For session id "abc"
                                    // the JSON is
                                    // {"clientid":123987125,"psessionid":"abc","key":0,"ids":[]},
                                    // which is URL-encoded and then sent as the form field
                                    // "r=%7B%22clientid%22...".
                                    g_receivemsgdata = String.format(
                                            "{\"clientid\":%d,\"psessionid\":\"%s\",\"key\":0,\"ids\":[]}",
                                            123987125, m_psessionstr);
                                    try {
                                        g_receivemsgdata = URLEncoder.encode(g_receivemsgdata, "UTF-8");
                                    } catch (Exception e) {e.printStackTrace();
                                    }
                                    g_receivemsgdata = "r=" + g_receivemsgdata;
                                    // bStartedService is static, so the service is started at most
                                    // once per process, however many times login succeeds.
                                    if (bStartedService == false) {
                                        bStartedService = true;
                                        startService(intent);
                                    }
                                    EnumGroupInfo();
                                    m_lastretrylogin_time=(new Date()).getTime();
                                    bStopReceiveMsg=false;
                                    retrytimes=0;bQuitted=false;
                                    bManualLogined=true;
                                    // The monitor is started on the first successful login only;
                                    // the flag set after it stops a second start.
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
                                // Credentials are saved only after a session id was obtained.
                                SavePassword(mQQstr,mPassword);
                            } else {
                                NormalToast("登录失败，可能你的手机系统不支持或者qq号暂时被腾讯限制了，请重试");
                            }
                            break;
                        } else {
                            NormalToast("登录异常，你需要重新登录！");
                            DebugToast(bufout);
                            // Failure paths set bNoneedverify to true so the next attempt does not
                            // start in the captcha state.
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
                    byte[] color = bundle.getByteArray("img");
                    if (color != null) {
                        bufout=null;
                        try {
                            bufout = new String(color,"UTF-8");
                        } catch (Exception e) {e.printStackTrace();
                        }
                        System.out.print(bufout);
                    }
                    break;
                }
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
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(getApplicationContext(), alertstr, 0).show();
                    break;
                }
                case 60:{
                    bundle = msg.getData();
                    String askstr = bundle.getString("updateaskstr");
                    String updateanswerstr = bundle.getString("updateanswerstr");
                    long m_groupuin = bundle.getLong("groupuin");
                    long m_sendqq = bundle.getLong("sendqq");
                    boolean m_qunflag = bundle.getBoolean("qunflag");
                    String Timestr=bundle.getString("timestr");
                    // The "【换行】" marker in the stored question is turned into CRLF for display.
                    askstr=askstr.replace("【换行】", "\r\n");
                    AddoneItem(askstr,updateanswerstr,Timestr,m_groupuin,m_sendqq,m_qunflag);
                    break;
                }
                case 61:{
                    bundle = msg.getData();
                    String askstr = bundle.getString("updateaskstr");
                    String updateanswerstr = bundle.getString("updateanswerstr");
                    long m_groupuin = bundle.getLong("groupuin");
                    long m_sendqq = bundle.getLong("sendqq");
                    boolean m_qunflag = bundle.getBoolean("qunflag");
                    Send3Msg(updateanswerstr,m_groupuin,m_sendqq,m_qunflag);
                    int m_position=bundle.getInt("position");
                    // The answer is the item after the question at position, so position + 1 must
                    // also be inside the list.
                    if(m_position>=0&&m_position+1<items.size()) {
                        items.get(m_position + 1).msg = updateanswerstr;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 63:
                    SaveDataImmediate();
                    break;
                case 66:
                    // Marks the session as quit. The cookies are cleared so the next login starts
                    // without the old ones, and the first fragment is shown.
                    bQuitted=true;
                    bundle = msg.getData();
                    byte[] color = bundle.getByteArray("img");
                    if (color != null) {
                        bufout=null;
                        try {
                            bufout = new String(color,"UTF-8");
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
}
