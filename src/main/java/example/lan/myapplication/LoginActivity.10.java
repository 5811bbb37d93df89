package example.lan.myapplication;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends FragmentActivity implements Setting.OnFragmentInteractionListener,TitleFragment.OnFragmentInteractionListener,Login2Fragment.OnFragmentInteractionListener,CaptchaShow.OnRtVcodeListener {

    private Socket socket;

    static boolean m_bDebuging=false;
    public static StringBuffer mycookies=new StringBuffer(); //cookies


    static long m_lastretrylogin_time;

    public boolean bForbiddenprivate;
    public boolean bMustPrefixTxt;
    public boolean bOnlyfriendprivate;
    public boolean bStoptalk;
    int g_group_request_method;
    String g_pinstr;
    String g_rejectstr;
    private Map<Long,Long> m_GidRealNummap;
    Set<Long> m_ownerqqset;
    int fullinittime;
    StringBuilder psessionidstr;
    public boolean bNoneedverify;
    boolean m_readgroupover;
    private Set<Long> m_selectgrouplistset;
    private boolean bSelectAll;
    boolean bNotyetRetryLogin;
    boolean bHaveaction;
    String m_lastactionstr;
    Map<Long,Long> m_UinRealNumMap;

    public class qqretdata {
        int      service_type;
        int      lc_id=0;
        long     request_uin=0;
        long     GroupID=0;
        long     RealUin=0;

        long     account;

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


    static boolean bStopReceiveMsg=false;//暂时停止接收消息
    static int g_Receive_times=0;
    public static boolean g_nodatasotoslow=false;

    public static KeepHashMap<Long,Item> g_items=null;

    public static UIHandler mUIHandler;
    public static int retrytimes=0;

    private  class ReceiveThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    InputStream in = socket.getInputStream();
                    DataInputStream din = new DataInputStream(in);
                    String readUTF = din.readUTF();
                    System.out.println("Server Send Message: " + readUTF);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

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
            byte[]color = bundle.getByteArray("img");
            if (color != null){
                g_nodatasotoslow=false;

                bufout = null;
                try {
                    bufout = new String(color, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String redstr = bufout;
                System.out.print(redstr);
                ArrayList<qqretdata> myqqretdatavect=analyzeVectorretdata(redstr);
                int ncount=0;
                for(int i=0;i<myqqretdatavect.size() && i<=20;i++){//最多处理21条
                    boolean quntalkok=false;
                    boolean privatetalkok=false;
                    if(bOnlyfriendprivate==false && myqqretdatavect.get(i).rtstatus==2){//必须是群聊天才能/勾选群聊
                        quntalkok=true;
                        if(bSelectAll==false) {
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
                    if(bForbiddenprivate==false && (myqqretdatavect.get(i).rtstatus==1
                            ||myqqretdatavect.get(i).rtstatus==3)){
                        privatetalkok=true;
                    }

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
                    bHaveaction=true;
                    if(myqqretdatavect.get(i).rtstatus==7)
                        bHaveaction=false;

                    if(myqqretdatavect.get(i).rtstatus==4){
                        if(myqqretdatavect.get(i).typestr.equals("group_request_join")){
                            boolean bErrorpin=false;
                            String denyreason=g_rejectstr;

                            if(g_group_request_method==0){
                            }else if(g_group_request_method==1){
                                if(g_pinstr.length()==0 || myqqretdatavect.get(i).Content.toLowerCase().contains(g_pinstr.toLowerCase())){
                                    int clientid=123987125;
                                    Date d = new Date();
                                    String timestr=String.format("%d",d.getTime());
                                    String str=String.format("http://d.web2.qq.com/channel/op_group_join_req?group_uin=%d&&req_uin=%d&msg=&op_type=2&clientid=%d&psessionid=%s&t=%s",
                                            myqqretdatavect.get(i).FromUin,	//long o_group_code,
                                            myqqretdatavect.get(i).request_uin, //long req_uin,
                                            clientid,	//int clientid,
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

                                int clientid=123987125;
                                Date d = new Date();
                                String timestr=String.format("%d",d.getTime());
                                String str=String.format("http://d.web2.qq.com/channel/op_group_join_req?group_uin=%d&&req_uin=%d&msg=%s&op_type=3&clientid=%d&psessionid=%s&t=%s",
                                        myqqretdatavect.get(i).FromUin,	//long o_group_code,
                                        myqqretdatavect.get(i).request_uin, //long req_uin,
                                        denyreason,
                                        clientid,	//int clientid,
                                        psessionidstr,
                                        timestr);
                                new Thread(// 创建一个线程
                                        new templateThread(str,"",mycookies.toString(),62,mUIHandler)).start();
                            }
                        }
                        continue;
                    }

                    if(myqqretdatavect.get(i).rtstatus==5){
                        if(m_GidRealNummap.size()==0){
                            NormalToast("未获取任何群信息，可能需要重新登录！");
                        }else{
                            NormalToast("暂未收到新消息");
                        }
                        continue;
                    }
                    if(quntalkok==false && privatetalkok==false)
                        continue;
                    Date d = new Date();
                    int tnow=(int)(d.getTime()/1000);
                    if(!( 	myqqretdatavect.get(i).Time<=0 ||
                            myqqretdatavect.get(i).Time>=fullinittime ||
                            (tnow-fullinittime)>=180
                    ) ){
                        ncount++;
                        System.out.print(myqqretdatavect.get(i).Time+"<"+fullinittime);
                        continue;	//启动后180秒内，早于启动时间的旧消息不回复
                    }
                    if(myqqretdatavect.get(i).Content!=null && myqqretdatavect.get(i).Content.length()>0) {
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
                        boolean  bhaveprefix = jvfunction.TrimLeftOrRight(trimleftstr,"#",true);
                        String finalstr=trimleftstr.toString();
                        finalstr = finalstr.replace(":", "：");
                        boolean bAdminword=IsAdminWord(finalstr);
                        boolean bBadword=IsBadWord(finalstr);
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
                            AddoneItem(finalstr,"必须以#号开头的句子机器人才回复",myqqretdatavect.get(i).Timestr,groupuin,sendqq,qunflag);
                            continue;
                        }

                        if(bStoptalk && bAdminword==false && bBadword==false){
                            AddoneItem(finalstr,"机器人聊天功能已关闭",myqqretdatavect.get(i).Timestr,groupuin,sendqq,qunflag);
                            continue;
                        }


                        //替换转义的换行符
                        finalstr = finalstr.replace("\\r\\n", "【换行】");
                        finalstr = finalstr.replace("\\r", "【换行】");
                        finalstr = finalstr.replace("\\n", "【换行】");
                        SendMsgBack(finalstr,"",myqqretdatavect.get(i).Timestr, sendqq, groupuin,qunflag,curgcode,sharekey,bBadword);
                    }
                }
                retrytimes=0;
            }else{

                String nonestr=bundle.getString("none");
                if(nonestr!=null && nonestr.equals("none")) {
                    if(m_bDebuging)
                        NormalToast("暂无通讯数据");
                    g_nodatasotoslow=true;
                    if(retrytimes==3000){
                        bHaveaction=true;
                        DebugToast("通讯中断，需要重新登录");
                        if(IsConnected()==true){
                            retrytimes=-1;
                            retryLogin();
                        }
                    }
                    retrytimes++;
                }
                nonestr=bundle.getString("none2");
                if(nonestr!=null && nonestr.equals("none2")) {
                    DebugToast("暂停数据通讯");
                    g_nodatasotoslow=true;
                }
            }
        }
    }
}
