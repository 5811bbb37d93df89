package example.lan.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.Toast;
import java.io.BufferedWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener, TitleFragment.OnFragmentInteractionListener, Login2Fragment.OnFragmentInteractionListener,
CaptchaShow.OnRtVcodeListener {

    public static String g_ownqqnum ;

    private String mPassword;

    public static StringBuffer mycookies = new StringBuffer();
    public static UIHandler mUIHandler ;
    private String mQQstr;
    private String m_verifycode;
    int m_myg_tk;
    private String m_passhashcode;
    public String m_capcdcode;

    static boolean m_bDebuging = false;
    static boolean bStopReceiveMsg = false;
    public static boolean bStartedService = false;
    static boolean g_bChangedreplymap = false;
    public static Map<String, Set<String>> m_map = new ConcurrentHashMap<String, Set<String>>();
    public String m_lastfragmentname;
    private String replyfilename;
    boolean m_bTryloginover;
    StringBuilder skeyvalue;
    StringBuilder ptwebqqhash;
    StringBuilder verifysessionhash;
    StringBuilder m_ptvfsessionstr;
    boolean bWantexit;
    public boolean bSetting;
    public boolean bNoneedverify;
    BufferedWriter m_logbw;
    protected Button groupbutton;
    ProgressDialog progressDialog;
    StringBuilder imgkeystr;
    StringBuilder imgsigstr;
    private Set<Long> m_selectgrouplistset;
    String m_lastactionstr;
    boolean bHaveaction;
    boolean bExit;
    boolean bNotShowingCaptcha;
    boolean bManualLogined;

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
                  bHaveaction = false;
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
                  if((bStopReceiveMsg && ncount > 20) ||ncount > 40)
                  {
                      if(bManualLogined) {
                          //如果没接收到信息，并且点击按钮手动登录过的，才重登录。
                          if(IsConnected())
                          {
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
                String[] onecookie = cookiestrs[i].split("=");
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



    int Getg_tkfromskey(String skey)
    {
        int hash = 5381;
       int len = skey.length();
        for (int i = 0; i <len; i++) {
            hash += (hash << 5) + (int)skey.codePointAt(i);
        }
        int returnvv = hash & 0x7fffffff;
        return returnvv;
    }
    public String LookupCookie(Map<String,String> cookiemap,String cookname)
    {
        return cookiemap.get(cookname);
    }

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
    public void ActuallyLoginQQ2()
    {
        GetSkey( skeyvalue,ptwebqqhash,verifysessionhash,m_ptvfsessionstr);
        if(skeyvalue.toString().length() == 0) {
            bNoneedverify = true;
            NormalToast("无法登录，验证码失效或被腾讯暂时限制登录了，请重试");
            progressDialog.hide();
            progressDialog.dismiss();
        }
        else {
            m_myg_tk = Getg_tkfromskey(skeyvalue.toString());

            final int clientid = 123987125;
            imgkeystr.delete(0, imgkeystr.length());
            imgsigstr.delete(0, imgsigstr.length());
            groupbutton.setEnabled(false);
            String processpath = "http://d.web2.qq.com/channel/login2";
            String rstructstr = String.format("{\"status\":\"online\",\"ptwebqq\":\"%s\",\"passwd_sig\":\"\",\"clientid\":\"%d\",\"psessionid\":null}",
                    ptwebqqhash, clientid);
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
            String expressstr = String.format("(?<=,').+?(?=',)");
            ArrayList<String> aArray = jvfunction.GetRegEX(resultstr, expressstr);
            if (aArray.size() > 2) {
                Thread th = new Thread(new templateThread(aArray.get(1), "",
                        mycookies.toString(), 3, mUIHandler));
                th.start();
            }
        }


    }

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
void SaveDataImmediate()
{
       SaveAlldata();
    if(g_bChangedreplymap )
    {
        String replyfilename = OpenFileDialog.selfpath;
        try {
            WriteMapFile(m_map, replyfilename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        g_bChangedreplymap = false;
    }

}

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
            String qqurl = String.format("%s",mQQstr);
            String verifycode =String.format("%s",m_verifycode);
            Fragment myfragment1 = fragmentManager.findFragmentByTag("login");
            if(myfragment1!= null)
            {
                fragmentTransaction.hide(myfragment1);
            }
            // Create a new Fragment to be placed in the activity layout
            myfragment1 = CaptchaShow.newInstance(qqurl,verifycode,m_capcdcode);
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

    boolean m_readgroupover;
    private String m_selectgroupliststr;

     void Syn2SelectSet()
    {
        m_selectgrouplistset.clear();
        if(!m_selectgroupliststr.equals("none")) {
            String[] cookiestrs = m_selectgroupliststr.split(";");
            for (int i = 0; i < cookiestrs.length; i++) {
                long ddd = jvfunction.str2Long(cookiestrs[i]);
                if(ddd!=0)
                {
                    m_selectgrouplistset.add(ddd);
                }
            }
        }
    }

}
