/*
 * Checks the commands the owner sends by chat, the mute for bad words, and join request handling.
 * setUp logs in, opens the settings panel and enters OWNER in the owner field. say and sayInGroup
 * send a message through the ChatStub and return the reply with the event prefix cut off. command
 * calls TestAdminCmd directly and returns what it wrote into the builder. Events such as "mute
 * 20001/10004 600" show each effect on the chat side.
 */
package example.lan.myapplication;

import static example.lan.myapplication.AppDriver.GROUP;
import static example.lan.myapplication.AppDriver.MEMBER;
import static example.lan.myapplication.AppDriver.OWNER;
import static example.lan.myapplication.AppDriver.events;
import static example.lan.myapplication.AppDriver.mark;
import static example.lan.myapplication.AppDriver.waitFor;
import static example.lan.myapplication.AppDriver.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import chatstub.ChatStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Owner commands by chat, bad words, join requests. */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {
    /**
     * OTHER is a friend who is not an owner until a test adds him; GROUP2 is a second group.
     */
    static final long OTHER = 10005, GROUP2 = 20002;
    AppDriver app;
    ChatStub stub;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        app.login("123456", "pass123");
        stub = AppDriver.stub();
        app.click(R.id.titlesetting);
        app.enter(R.id.ownerText, String.valueOf(OWNER));
    }

    @After
    public void tearDown() {
        app.finish();
    }

    /** A friend's message; the answer the stand-in got back. */
    String say(long from, String text) {
        int mark = mark();
        stub.friendMessage(from, text);
        // waitForEvent returns the whole matching event; the pattern strips "send friend <number>:
        // " so only the reply text is left.
        return waitForEvent(mark, "send friend " + from).replaceFirst("^send friend \\d+: ", "");
    }

    /** A group member's message; the answer the group got. */
    String sayInGroup(long member, String text) {
        int mark = mark();
        stub.groupMessage(GROUP, member, text);
        return waitForEvent(mark, "send group " + GROUP).replaceFirst("^send group \\d+: ", "");
    }

    /** A command run directly, as from a message in the group (0: privately); its reply. */
    String command(String text, long group) {
        StringBuilder reply = new StringBuilder();
        // Zero stands for a private command; any other group number is first mapped through
        // LoginActivity.m_RealGidNummap.
        app.activity.TestAdminCmd(text, reply, group == 0 ? 0 : LoginActivity.m_RealGidNummap.get(group));
        return reply.toString();
    }

    @Test
    public void ownerCommandsRunThroughTheChat() {
        int mark = mark();
        // A number after the member gives minutes: 10 becomes 600 seconds in the mute event.
        assertEquals("已经禁言10004", sayInGroup(OWNER, "禁言10004 10"));
        assertEquals("已经解除禁言10004", sayInGroup(OWNER, "解除禁言10004"));
        assertEquals(Arrays.asList("mute 20001/10004 600"), events(mark, "mute "));
        assertEquals(Arrays.asList("unmute 20001/10004"), events(mark, "unmute "));
        // The text after the question mark is learned as the answer to the text after the answer
        // mark, line break included.
        assertEquals("机器人学习成功！", say(OWNER, "问：早上好答：早安\n你好"));
        // The answer's line break is sent as the four characters backslash, r, backslash, n.
        assertEquals("早安\\r\\n你好", say(OTHER, "早上好"));
    }

    @Test
    public void onlyOwnersCommandAndOwnersAreNeverKickedOrMuted() {
        int mark = mark();
        assertEquals("你的qq号不是当前机器人的主人，无法执行管理指令！", sayInGroup(MEMBER, "踢出10004"));
        assertEquals("10002是机器人的主人，不能踢出群！", sayInGroup(OWNER, "踢出10002"));
        assertEquals("10002是机器人的主人，不能禁言它！", sayInGroup(OWNER, "禁言10002 5"));
        assertEquals("10005被添加为机器人主人了！", say(OWNER, "添加主人10005"));
        assertEquals("1000被添加为机器人主人了！", say(OWNER, "添加主人1000"));
        assertEquals("1000不再是机器人主人了！", say(OWNER, "删除主人1000")); // the other owners' numbers stay whole
        // OTHER was made an owner above, so he may remove OWNER, whose next command is then
        // refused and leaves talking on.
        assertEquals("10002不再是机器人主人了！", say(OTHER, "删除主人10002"));
        assertEquals("你的qq号不是当前机器人的主人，无法执行管理指令！", say(OWNER, "关闭聊天功能"));
        assertFalse(app.activity.bStoptalk);
        // No kick or mute reached the chat side in the whole test.
        assertEquals(Arrays.asList(), events(mark, "kick "));
        assertEquals(Arrays.asList(), events(mark, "mute "));
    }

    @Test
    public void kickAndMuteReadTheirNumbersAndDurations() {
        int mark = mark();
        assertEquals("已经踢出10031", command("踢出10031", GROUP)); // one number: in this group
        assertEquals("已经踢出10031", command("踢出20002 10031", GROUP)); // two: group, then member
        // Privately there is no current group, so a lone member number is refused.
        assertEquals("群号或者QQ号不正确，无法踢出！", command("踢出10031", 0));
        // The kick commands reply as done even though the chat side refuses both for a non-member.
        assertEquals(Arrays.asList("kick 20001/10031 refused: not a member", "kick 20002/10031 refused: not a member"),
                events(mark, "kick "));
        assertEquals("已经禁言10004", command("禁言10004", GROUP)); // 3 minutes at first
        // Traced with the events below: 10 minutes gives 600, a group and member with no time
        // gives 180, 2 hours gives 7200 and 1 day gives 86400.
        command("禁言10004 10", GROUP); // member, minutes
        command("禁言20001 10004", 0); // group, member
        command("禁言20001 10004 2小时", 0);
        command("禁言10004 1天", GROUP);
        // This form is refused and sends no mute event.
        assertEquals("群号或者QQ号不正确，无法禁言！", command("禁言10004 5", 0));
        assertEquals("已经解除禁言10004", command("解除禁言10004", GROUP));
        assertEquals(Arrays.asList("mute 20001/10004 180", "mute 20001/10004 600", "mute 20001/10004 180",
                "mute 20001/10004 7200", "mute 20001/10004 86400"), events(mark, "mute "));
        assertEquals(Arrays.asList("unmute 20001/10004"), events(mark, "unmute "));
    }

    @Test
    public void switchCommandsTurnTheSettingsOffAndOn() {
        // Each off command pairs with the on command at the same index and with the check box at
        // that index.
        String[] off = { "取消前缀", "关闭聊天功能", "关闭网络词库", "设置仅在群里聊天", "设置仅跟好友聊天" };
        String[] on = { "设置前缀", "开启聊天功能", "开启网络词库", "取消仅在群里聊天", "取消仅跟好友聊天" };
        int[] boxes = { R.id.setting_checkbox1, R.id.setting_checkbox2, R.id.setting_checkbox3, R.id.setting_checkbox4,
                R.id.setting_checkbox5 };
        for (String[] commands : new String[][] { off, on }) {
            for (String c : commands)
                assertFalse(command(c, 0).isEmpty());
            app.click(R.id.titlesetting);
            for (int i = 0; i < boxes.length; i++) // ticked: prefix and web reply when on, the other three when off
                assertEquals(commands[i], (commands == on) == (i == 0 || i == 2), ((CheckBox) app.view(boxes[i])).isChecked());
        }
    }

    @Test
    public void badWordsMuteMembersButNotOwners() {
        int mark = mark();
        // One bad word comes from the settings field and another is added by chat; both are
        // checked below.
        app.enter(R.id.badwordText, "坏蛋");
        assertEquals("笨蛋被添加为违禁词了！", say(OWNER, "添加违禁词笨蛋"));
        assertEquals("10003发违禁词，被禁言10分钟！", sayInGroup(MEMBER, "你笨蛋")); // no '#' needed
        assertEquals("已经解除禁言10003", sayInGroup(OWNER, "解除禁言10003"));
        // The owner using the field's word is answered normally instead of being muted.
        assertEquals("网络回答：你坏蛋", sayInGroup(OWNER, "#你坏蛋"));
        assertEquals("笨蛋不再是违禁词了！", say(OWNER, "删除违禁词笨蛋"));
        assertEquals("网络回答：你笨蛋", sayInGroup(MEMBER, "#你笨蛋"));
        // Only the member's first message led to a mute.
        assertEquals(Arrays.asList("mute 20001/10003 600"), events(mark, "mute "));
    }

    @Test
    public void joinRequestsFollowTheModeAndThePassText() {
        assertEquals("已设置验证消息为：芝麻", say(OWNER, "更改验证消息：芝麻"));
        int mark = mark();
        stub.joinRequest(GROUP2, 10021, "芝麻开门"); // approving (at first)
        stub.joinRequest(GROUP2, 10022, "你好"); // no pass text, no reason yet: left
        // The request carrying the pass text is approved.
        assertEquals("join approve 20002/10021", waitForEvent(mark, "join approve"));
        assertEquals("已设置拒绝理由为：人满了", say(OWNER, "更改拒绝理由：人满了"));
        stub.joinRequest(GROUP2, 10023, "你好");
        assertEquals("join refuse 20002/10023: 人满了", waitForEvent(mark, "join refuse"));
        // In auto-refuse mode even a request with the pass text is refused, using the stored
        // reason.
        assertEquals("已设置为自动拒绝加群", say(OWNER, "自动拒绝加群"));
        stub.joinRequest(GROUP2, 10024, "芝麻");
        waitForEvent(mark, "join refuse 20002/10024: 人满了");
        app.tick(R.id.radionoaction);
        stub.joinRequest(GROUP2, 10025, "芝麻");
        // With no action set, the owner's message is only a way to let the last request be
        // handled; the event list shows it left untouched.
        say(OWNER, "你好");
        assertEquals(Arrays.asList("join approve 20002/10021", "join refuse 20002/10023: 人满了", "join refuse 20002/10024: 人满了"),
                events(mark, "join "));
        assertEquals("已经踢出10021", sayInGroup(OWNER, "踢出20002 10021")); // as it was
        assertEquals(Arrays.asList("kick 20002/10021"), events(mark, "kick "));
    }

    @Test
    public void exitWaitsForItsReplyTheForcedRestartDoesNot() {
        int mark = mark();
        assertEquals("机器人将自动下线并关闭程序！", say(OWNER, "退出机器人"));
        waitForEvent(mark, "logout 123456");
        waitForEvent(mark, "exit ping 123456");
        List<String> after = events(mark, "");
        // The farewell reply is sent before the logout.
        assertTrue(after.indexOf("send friend 10002: 机器人将自动下线并关闭程序！") < after.indexOf("logout 123456"));
        waitFor(() -> app.activity.isFinishing());
        assertFalse(LoginActivity.bStartedService);
        // The forced restart writes no reply and starts the activity with the restart extra, even
        // after the activity has finished.
        assertEquals("", command("强制机器人重新启动", 0));
        assertTrue(shadowOf(app.activity).getNextStartedActivity().getBooleanExtra("restart", false));
    }

    @Test
    public void restartWaitsForItsReplyTheForcedExitDoesNot() {
        // The restart is announced first; only then is the next activity started with the restart
        // extra and this one finished.
        assertEquals("机器人将自动重新启动并登录！", say(OWNER, "机器人重新启动"));
        waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app.activity).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("restart", false) && app.activity.isFinishing());
        int mark = mark();
        // The forced exit writes no reply but still logs out, sends the exit ping and stops the
        // service.
        assertEquals("", command("强制退出机器人", 0));
        waitForEvent(mark, "logout 123456");
        waitForEvent(mark, "exit ping 123456");
        assertFalse(LoginActivity.bStartedService);
    }
}
