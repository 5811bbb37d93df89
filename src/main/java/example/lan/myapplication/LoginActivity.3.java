package example.lan.myapplication;

import android.support.v4.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends FragmentActivity
        implements Setting.OnFragmentInteractionListener,
        TitleFragment.OnFragmentInteractionListener,
        Login2Fragment.OnFragmentInteractionListener,
        CaptchaShow.OnRtVcodeListener {
    //是否只有在群里使用了指定的前缀才对机器人的发言做出反应
    public boolean bMustPrefixTxt;
    String m_ownerliststr;//主人列表明文串
    String m_badwordstr;//违禁词列表明文串
    Set<String> m_badwordset;//违禁词列表
    Set<Long> m_ownerqqset;//主人QQ号列表
    final Object m_ownerqqsetObject;//主人QQ号列表锁
    final Object m_badwordsetObject;//违禁词列表锁
    int m_myg_tk;

    int g_group_request_method;//0为不处理，1为自动同意，2为自动拒绝
    String g_rejectstr;
    String g_pinstr;

    public static StringBuffer mycookies =new StringBuffer();
    public boolean bStoptalk;//是否禁止机器人回复消息
    public boolean bOpenWebReply;//是否开启网络问答库
    public boolean bForbiddenprivate;//是否禁止私聊只接受群里
    public boolean bOnlyfriendprivate;//是否只接受好友私聊，忽略群消息

    private Map<Long,Long> m_GidRealNummap;//Map建立群内部编号和真实群号的映射关系

    // 处理主人发来的管理命令，把回复内容写入localanswerbuilder
    void TestAdminCmd(String cmdstr,StringBuilder localanswerbuilder,long cur_groupuin) {
        // Branches are tried in order and only the first match runs. A command that matches none
        // leaves localanswerbuilder untouched, as do the forced quit and restart commands.
        if(cmdstr.matches("^(删除|添加)主人.*"))
        {
            // Drops the four-character prefix "删除主人" or "添加主人". The rest, minus spaces and a
            // leading colon, is the owner text.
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
                // Deleting removes the text from the plain list string. The set below is then
                // rebuilt from that string, so the string is what the change works on.
                m_ownerliststr = m_ownerliststr.replace(newowner,"");
            } else {
                m_ownerliststr =m_ownerliststr+";"+newowner;
            }
            //用于防止连续添加主人形成;;
            m_ownerliststr =m_ownerliststr.replace(";;", ";");
            // The set is replaced as a whole under its lock, so readers see either the old or the
            // new set. Entries are split on ';' or '|'.
            synchronized(m_ownerqqsetObject)
            {
                m_ownerqqset =jvfunction.getmytokenLong(m_ownerliststr,";|\\|");
            }
            if (delflag) {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"不再是机器人主人了！");
            } else {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"被添加为机器人主人了！");
            }
        }
        else if(cmdstr.matches("^(删除|添加)违禁词.*"))
        {
            // Drops the five-character prefix "删除违禁词" or "添加违禁词".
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
                synchronized(m_badwordsetObject)
                {
                    // For a delete, the plain string is rebuilt from the current set, leaving out
                    // exact matches only. Each kept word ends with ';', so "a;b;".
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
                m_badwordset =jvfunction.getmytokenStr(m_badwordstr,";|\\|");
            }
            if (delflag) {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"不再是违禁词了！");
            } else {
                localanswerbuilder.replace(0, localanswerbuilder.length(), newowner +"被添加为违禁词了！");
            }
        }
        else if(cmdstr.startsWith("问：") && cmdstr.contains("答："))
        {
            // Only the text before the first "答：" and the text between the first and second ones
            // are used. "问：x答：" splits to one part, so nothing is learned and no reply is set.
            String[] askanswer = cmdstr.split("答：");
            if(askanswer.length>1)
            {
                String askstr = askanswer[0];
                String answerstr = askanswer[1];
                // Drops the two-character "问：".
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
            // Drops the six-character command name, here and in the next branch.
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
            // Each run of 5 to 12 digits is taken as a number. One number is the QQ number in the
            // current group. Two numbers are a group number and then a QQ number.
            String expressstr = String.format("\\d{5,12}");
            ArrayList<String> mylist = jvfunction.GetRegEX(cmdstr,expressstr);
            long groupnum = 0L;//群号
            long qqnum = 0L;
            // A group id with no mapping leaves the group number at 0. The command then fails
            // unless a known real group number is given.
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
                // A group number is taken only if it is already a value in the map. Otherwise the
                // current group is kept.
                if(m_GidRealNummap.containsValue(tempgroupnum))
                {
                    groupnum = tempgroupnum;
                }
                qqnum = jvfunction.str2Long(mylist.get(1));
            }
            if(groupnum != 0L&&qqnum != 0L)
            {
                // Owners are never kicked.
                if (!m_ownerqqset.contains(qqnum)) {
                    String strfmt = String.format("gc=%d&bkn=%d&ul=%d", groupnum,m_myg_tk,qqnum);
                    final String processpath =
                            "http://qinfo.clt.qq.com/cgi-bin/qun_info/delete_group_member";
                    byte[] color = jvfunction.webget(processpath, strfmt, mycookies,10);
                    if (color != null) {
                        String temppath = new String(color);
                    }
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
            // Any digit run counts here, so a short duration is picked up too.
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
            // One number means the default 3 minutes in the current group.
            if(mylist.size() == 1)
            {
                qqnum = jvfunction.str2Long(mylist.get(0));
            }
            else if(mylist.size() == 2)
            {
                qqnum = jvfunction.str2Long(mylist.get(1));
                //判断第一个数字是群号还是禁言的时间
                Long tempgroupnum = jvfunction.str2Long(mylist.get(0));
                // With two numbers, a known group number means group plus QQ at the default time.
                // Otherwise they are QQ plus duration in the current group.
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
            if(cmdstr.contains("解除禁言"))
            {
                // Unmuting forces 0, and the multiplications below keep it at 0.
                timenum = 0L;
            }
            // The duration is in minutes unless a unit word is present. "禁言12345 2小时" gives 2*60 =
            // 120 minutes, then 7200 seconds. If both unit words appear, both factors apply.
            if(cmdstr.contains("小时"))
            {
                timenum *=60L;
            }
            if(cmdstr.contains("天"))
            {
                timenum *=60L*24L;
            }
            // The default 3 minutes becomes 180 seconds.
            timenum*=60L;//分钟转换成秒
            if(groupnum != 0L&&qqnum != 0L)
            {
                // Owners can still be unmuted, because the block applies only when the time is not
                // 0.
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
            // Only the reply text is set here. The forced variant below acts at once and sets no
            // reply.
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人将自动下线并关闭程序！");
        }
        else if(cmdstr.equals("强制退出机器人"))
        {
            ClearAndStopService(true);
        }
        else if(cmdstr.equals("机器人重新启动"))
        {
            localanswerbuilder.replace(0, localanswerbuilder.length(),"机器人将自动重新启动并登录！");
        }
        else if(cmdstr.equals("强制机器人重新启动"))
        {
            restartprocess();
        }
    }
}
