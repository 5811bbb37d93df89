package example.lan.myapplication;

import android.support.v4.app.FragmentActivity;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class LoginActivity extends FragmentActivity
        implements Setting.OnFragmentInteractionListener, TitleFragment.OnFragmentInteractionListener,
        Login2Fragment.OnFragmentInteractionListener,
        CaptchaShow.OnRtVcodeListener {
    public static StringBuffer mycookies = new StringBuffer();  //全局唯一的cookies

    Set<String> m_badwordset;

    static int mymsgid = 63040018;

    int m_myg_tk;   //全局唯一的参数

    public static UIHandler mUIHandler = null;

    String lastptwebqqhash;

    private String m_psessionstr;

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

    boolean GetTempSessionSign(long groupUin, long toUin, StringBuilder sessionsignstr)
    {
        Date d = new Date();
        boolean findregflag;
        String timestr2 = String.format("%d", d.getTime());
        String processpath = String.format("http://d.web2.qq.com/channel/get_c2cmsg_sig2?id=%d&to_uin=%d&service_type=0&clientid=%d&psessionid=%s&t=%s",
                groupUin, toUin, 123987125, m_psessionstr, timestr2);
        StringBuffer tempbuilder = new StringBuffer(mycookies);
        byte []color;
        color = jvfunction.webget(processpath, "", tempbuilder, 20);
        if(color != null)
        {
            String regexrtvalue = null;
            try {
                regexrtvalue = new String(color, "UTF-8");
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

    void SendSessionqqMsg(long groupuin, long toqq, String msgcontent)
    {
        if(msgcontent.length() > 4 * 25600)
            return ;
        StringBuilder ssessionsignstr = new StringBuilder();
        GetTempSessionSign(groupuin, toqq, ssessionsignstr);

        String processpath = "http://d.web2.qq.com/channel/send_sess_msg2";

        mymsgid++;
        String g_fontname = "微软雅黑";//style
        int mycolor = 0x000000;
        int g_fontsize = 12;
        int g_boldflag = 0;

        String rstructstr1 = String.format("{\"to\":%d,\"group_sig\":\"%s\",\"face\":549,\"content\":\"[\\\"%s\\\",[\\\"font\\\"," +
                        "{\\\"name\\\":\\\"%s\\\",\\\"size\\\":\\\"%d\\\",\\\"style\\\":[%d,0,0],\\\"color\\\":\\\"%06X\\\"}]]\"," +
                        "\"msg_id\":%d,\"service_type\":0,\"clientid\":\"%d\",\"psessionid\":\"%s\"}",
                toqq, ssessionsignstr, msgcontent, g_fontname, g_fontsize, g_boldflag, mycolor, mymsgid, 123987125, m_psessionstr);
        String rstructstr2 = String.format("&clientid=%d&psessionid=%s", 123987125, m_psessionstr);

        try {
            rstructstr1 = URLEncoder.encode(rstructstr1, "UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }
        rstructstr1 = "r=" + rstructstr1;
        rstructstr1 = rstructstr1 + rstructstr2;

        new Thread(new templateThread(processpath, rstructstr1, mycookies.toString(), msgcontent, 22, mUIHandler)).start();
    }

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
                groupuin, msgcontent, g_fontname, g_fontsize, g_boldflag, mycolor, mymsgid, 123987125, m_psessionstr);

        mymsgid++;

        String rstructstr2 = String.format("&clientid=%d&psessionid=%s", 123987125, m_psessionstr);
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
                toqq, msgcontent, g_fontname, g_fontsize, g_boldflag, mycolor, mymsgid, 123987125, m_psessionstr);

        String rstructstr2 = String.format("&clientid=%d&psessionid=%s", 123987125, m_psessionstr);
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

    boolean IsBadWord(String cmdstr) // 屏蔽词封禁
    {
        for(String s:m_badwordset)
        {
            if(cmdstr.contains(s))
                return true;
        }
        return false;
    }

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

    boolean ShutupFromQQNum(long groupnum, long qqnum, long timenum)
    {
        if(timenum > 86400)
			timenum = 86400;
        String processpath = "http://qinfo.clt.qq.com/cgi-bin/qun_info/set_group_shutup";
        String strfmt = String.format("gc=%d&shutup_list=%%5B%%7B%%22uin%%22%%3A%d%%2C%%22t%%22%%3A%d%%7D%%5D&bkn=%d&src=qinfo_v2",
                groupnum, qqnum, timenum, m_myg_tk);
        byte []color = jvfunction.webget(processpath, strfmt, mycookies, 10);
        if(color!=null)
        {
            String regexrtvalue = new String(color);
        }
        return true;
    }

}
