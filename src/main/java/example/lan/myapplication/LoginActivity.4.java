package example.lan.myapplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.widget.ListView;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LoginActivity extends FragmentActivity implements
         Setting.OnFragmentInteractionListener ,TitleFragment.OnFragmentInteractionListener,
        Login2Fragment.OnFragmentInteractionListener,CaptchaShow.OnRtVcodeListener {

    StringBuilder psessionidstr;

    int g_group_request_method;  //接受加群验证请求方式
    String g_pinstr;  //回复暗号
    String m_badwordstr;   //敏感词语
    String g_rejectstr; //拒绝加群提问内容

    private String m_selectgroupliststr; //群列表
    public boolean bStoptalk;        //暂停对话
    public boolean bAutologin;       //自动登录
    public boolean bSavePassword;    //记住密码
    public boolean bMustPrefixTxt;   //要带前缀暗号回复
    public boolean bOnlyfriendprivate;        //拒绝陌生人私聊
    public boolean bForbiddenprivate;        //禁止私聊
    public boolean bOpenWebReply;    //打开在线回复
    String m_ownerliststr; //主人QQ号码列表
    Set<Long>  m_ownerqqset;
    boolean m_readgroupover;

    boolean bWantexit;
    private List<MsgItem> items;
    RecMsgArrayAdapter adapter;
    ListView lv;

    private Map<Long, Long> m_GidRealNummap; //gid-realgroupnumber map
    private Map<Long, String> m_GidNamemap;  //gid-groupnamemap

    public static  Map<String, Set<String>> m_map = new ConcurrentHashMap<>();
    public static KeepHashMap<Long, Item> g_items;

    public static boolean bStartedService = false; //已经启动接收服务

    private String mQQstr;           //全局QQ号码
    private String mPassword;              //全局密码
    //存储名字密码匹配
    private Map<String, String> m_userpwdmap;


    public static StringBuffer mycookies = new StringBuffer();

    static boolean m_bDebuging = false;
    static boolean bStopReceiveMsg = false;

    protected DataHelper helper; //persistent data helper

    boolean bExit;             //已经点击退出
    boolean bNotShowingCaptcha; //没有显示验证码
    public boolean bNoneedverify;

    public static UIHandler mUIHandler;

    void ClearAndStopService(boolean bExit)
    {
        bStopReceiveMsg = true;
        if(bExit) {
            stopService(new Intent(this, ReceiveMsg.class));
            bStartedService = false;
        }
        Date d= new Date();
        String timestr2 = String.format("%d",d.getTime());
        String tempurl = String.format("http://d.web2.qq.com/channel/logout2?ids=&clientid=%d&psessionid=%s&t=%s", 123987125,
                psessionidstr, timestr2);

        Thread th = new Thread(new templateThread(tempurl, "",mycookies.toString(), 66, mUIHandler));
        th.start();
        if(bExit) {
            SaveAlldata();
            WaitToFinish();
        }

    }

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
        helper.putInt("onlyfriendprivate",g_group_request_method);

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
                    String tempstr = String.format("%s=%s;",stringStringEntry.getKey(),stringStringEntry.getValue());
                    namepwdstr.append(tempstr);
                }

                helper.putString("namepwdlist",namepwdstr.toString());
            }
        }

    }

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
                tempstr = tempstr.replace("\r\n", "【换行】");
                tempstr = tempstr.replace("\r", "【换行】");
                tempstr = tempstr.replace("\n", "【换行】");
                tempstr = tempstr.replace("\\", "\\\\");
                tempstr = tempstr.replace("【换行】", "\\r\\n");
                tempstr =   tempstr.replace("\\", "\\\\");
                tempstr = tempstr.replace("\"", "“");

        tempstr  = tempstr.replaceAll("(face)\\s*1(\\d{1,2})","\\\\\",\\[\\\\\"$1\\\\\",1$2\\],\\\\\"");
        tempstr  = tempstr.replaceAll("(face)\\s*(\\d{1,2})","\\\\\",\\[\\\\\"$1\\\\\",$2\\],\\\\\"");


       tempnewstr.replace(0,tempnewstr.length(),tempstr);

    }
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

                if(m_answerstr.length()==0 && !IsAdminWord(m_askstr))
                {
                    if(!bBadword) {
                        String answerstr = null;
                        answerstr = GetRandAnswer(m_map.get(m_askstr));
                        if (answerstr != null) {
                            m_answerstr = answerstr;
                        } else {
                            boolean compareeveryone = true;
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
                        byte[] color = jvfunction.webget(processpath, "",tempbuilder, 10);
                        if (color != null)
                        {
                            try {
                                lastresponsestr = new String(color,"UTF-8");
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
                    Send3Msg(m_answerstr, m_groupuin, m_sendqq, m_qunflag);

                }
            }

            }

        Thread th = new Thread(new MsgBackThread(askstr, localanswer, timestr, sendqq, groupuin, qunflag, curgcode, sharekey));
        th.start();
    }
}
