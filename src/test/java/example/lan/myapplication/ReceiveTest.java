/*
 * Follows a message from receipt to answer. The receive service polls the ChatStub, the receiver
 * filters by the switches and the group choice, replies come back as send events, and each
 * question and answer appear in the list. Further tests cover close-question matching, the web
 * reply and messages older than the login. They also cover signing in again after a dropped
 * session or lost network, and keeping a single polling thread. poll skips the service and
 * broadcasts a hand-built poll reply straight to the activity.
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

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chatstub.ChatStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The receive service polls, MyReceiver filters, SendMsgBack answers, the list shows it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * A second member for session messages and a second group.
     */
    static final long MEMBER2 = 10005, GROUP2 = 20002;
    AppDriver app;
    ChatStub stub;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        app.login("123456", "pass123");
        stub = AppDriver.stub();
    }

    @After
    public void tearDown() {
        app.finish();
    }

    /** The message list as "question=answer" pairs. */
    @SuppressWarnings("unchecked")
    List<String> list() {
        // The rows are copied first so the pairing reads one snapshot while answers keep arriving;
        // rows alternate question and answer, and a question still without its answer is left out,
        // e.g. 5 rows give 2 pairs.
        List<MsgItem> items = new ArrayList<>((List<MsgItem>) app.field("items"));
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < items.size(); i += 2)
            pairs.add(items.get(i).msg + "=" + items.get(i + 1).msg);
        return pairs;
    }

    @Test
    public void friendGroupAndSessionMessagesAreAnsweredAndListed() {
        int mark = mark();
        stub.friendMessage(OWNER, "你好");
        stub.groupMessage(GROUP, MEMBER, "#在吗"); // no group selection saved yet: every group is answered
        stub.sessionMessage(GROUP, MEMBER2, "你是谁");
        assertEquals("send friend 10002: 你好，我是机器人！", waitForEvent(mark, "send friend"));
        assertEquals("send group 20001: 在的，有什么事吗？", waitForEvent(mark, "send group"));
        assertEquals("send sess 20001/10005: 我是小蓝机器人。", waitForEvent(mark, "send sess"));
        // The three messages may be answered in any order, hence the comparison as sets.
        waitFor(() -> list().size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("你好=你好，我是机器人！", "在吗=在的，有什么事吗？", "你是谁=我是小蓝机器人。")),
                new HashSet<>(list()));
    }

    @Test
    public void switchesFilterWhatIsAnswered() {
        int mark = mark();
        stub.groupMessage(GROUP, MEMBER, "你好"); // prefix is on at first
        waitFor(() -> list().contains("你好=必须以#号开头的句子机器人才回复"));
        app.click(R.id.titlesetting);
        app.tick(R.id.setting_checkbox2); // talk off
        stub.friendMessage(OWNER, "你好");
        waitFor(() -> list().contains("你好=机器人聊天功能已关闭"));
        app.tick(R.id.setting_checkbox2);
        // With groups only, the friend and session messages are skipped; waiting for the group
        // reply gives them time to have been handled.
        app.tick(R.id.setting_checkbox4); // groups only
        stub.friendMessage(OWNER, "在吗");
        stub.sessionMessage(GROUP, MEMBER2, "在吗");
        stub.groupMessage(GROUP, MEMBER, "#你是谁");
        waitForEvent(mark, "send group");
        app.tick(R.id.setting_checkbox4);
        app.tick(R.id.setting_checkbox5); // friends only
        stub.groupMessage(GROUP, MEMBER, "#在吗");
        stub.friendMessage(OWNER, "再见");
        waitForEvent(mark, "send friend");
        assertEquals(Arrays.asList("send group 20001: 我是小蓝机器人。", "send friend 10002: 再见，欢迎下次再来聊天！"),
                events(mark, "send "));
        // Skipped messages add no rows either.
        assertFalse(list().toString().contains("在吗"));
    }

    @Test
    public void groupsUncheckedInTheGroupListAreNotAnswered() {
        app.click(R.id.buttongroup);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        ActivityController<CheckListView> groups = Robolectric.buildActivity(CheckListView.class, intent).setup();
        ListView rows = groups.get().findViewById(R.id.lv);
        // Lays out the rows so they can be read as child views; then the row for 测试群 is unticked.
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals("测试群"))
                row.findViewById(R.id.cbCheck).performClick();
        }
        // The choice takes effect once the group screen is closed.
        groups.pause().stop().destroy();
        int mark = mark();
        stub.groupMessage(GROUP, MEMBER, "#你是谁");
        stub.groupMessage(GROUP2, MEMBER, "#你是谁");
        waitForEvent(mark, "send group");
        // Only the group still ticked is answered.
        assertEquals(Arrays.asList("send group 20002: 我是小蓝机器人。"), events(mark, "send "));
    }

    @Test
    public void closeQuestionsThenTheWebAnswerFillIn() {
        int mark = mark();
        stub.friendMessage(OWNER, "你好呀"); // holds "你好": 85
        assertEquals("send friend 10002: 你好，我是机器人！", waitForEvent(mark, "send friend"));
        mark = mark();
        stub.friendMessage(OWNER, "谁是你"); // the letters of "你是谁": 80
        assertEquals("send friend 10002: 我是小蓝机器人。", waitForEvent(mark, "send friend"));
        mark = mark();
        stub.friendMessage(OWNER, "几点了"); // nothing close; web reply is on at first
        assertEquals("send friend 10002: 网络回答：几点了", waitForEvent(mark, "send friend"));
        assertEquals(Arrays.asList("web answer: 几点了"), events(mark, "web "));
        app.click(R.id.titlesetting);
        app.tick(R.id.setting_checkbox3); // web reply off
        mark = mark();
        stub.friendMessage(OWNER, "你"); // "你好" is the closest, at 50: not over
        // "你" gets a row with an empty answer; "再见" then marks the end, so the only send since the
        // mark is its reply.
        waitFor(() -> list().contains("你="));
        stub.friendMessage(OWNER, "再见");
        waitForEvent(mark, "send friend");
        assertEquals(Arrays.asList("send friend 10002: 再见，欢迎下次再来聊天！"), events(mark, "send "));
        assertEquals(Arrays.asList(), events(mark, "web "));
    }

    @Test
    public void anEmptyPollIsShownAndMessagesFromBeforeTheLoginAreSkipped() {
        // The first empty poll shows a toast.
        AppDriver.waitForToast("暂未收到新消息");
        // fullinittime is the login time; a message sent 60 seconds earlier is dropped, while one
        // sent at that time is answered.
        int login = (Integer) app.field("fullinittime"), mark = mark();
        poll("你好", login - 60);
        poll("在吗", login);
        waitFor(() -> list().contains("在吗=在的，有什么事吗？"));
        assertEquals(1, list().size());
        waitForEvent(mark, "send refused"); // to the made-up sender
    }

    @Test
    public void aDroppedSessionSignsInAgainAndAnswersOn() throws Exception {
        LoginActivity.m_lastretrylogin_time -= 181 * 1000; // no new sign-in within three minutes of the last
        int mark = mark();
        // The session is dropped on the chat side; the app signs in again, asks for the password
        // page, reloads groups, and reports online once.
        stub.drop(123456);
        AppDriver.waitForToast("通讯中断，正在尝试重新登录！");
        app.passPage("pass123");
        waitForEvent(mark, "group list 123456");
        waitFor(() -> !LoginActivity.bStopReceiveMsg);
        stub.friendMessage(OWNER, "你好");
        assertEquals("send friend 10002: 你好，我是机器人！", waitForEvent(mark, "send friend"));
        assertEquals(Arrays.asList("online 123456"), events(mark, "online"));
    }

    @Test
    public void aTypedBackslashBeforeAuIsKeptAsText() {
        poll("\\\\users", (Integer) app.field("fullinittime")); // a typed backslash before "users", escaped as JSON does
        // The row must keep that text as typed and still get a web answer.
        waitFor(() -> list().stream().anyMatch(pair -> pair.startsWith("\\\\users=网络回答：")));
    }

    @Test
    public void polledSilenceSignsInAgainOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        BroadcastReceiver receiver = (BroadcastReceiver) app.field("receiver");
        // A broadcast carrying "none" is an empty poll.
        Intent none = new Intent("android.intent.action.MY_RECEIVER").putExtra("none", "none");
        int mark = mark();
        LoginActivity.retrytimes = 3000; // the 3000th empty poll comes while offline: no sign-in
        shadowOf(network).setActiveNetworkInfo(null);
        // The receiver is called directly, first while offline, then with the network back.
        receiver.onReceive(app.activity, none);
        shadowOf(network).setActiveNetworkInfo(online);
        receiver.onReceive(app.activity, none); // the next one, online
        AppDriver.waitForToast("通讯中断，正在尝试重新登录！");
        app.passPage("pass123");
        waitForEvent(mark, "group list 123456");
    }

    @Test
    public void aRestartedOrRepeatedStartKeepsOnePollingThread() throws Exception {
        Thread.sleep(200); // the service's thread is polling
        // The polling threads now alive, found by class name.
        Set<Thread> polling = AppDriver.threadsIn("ReceiveMsg$CheckmsgThread");
        // Both a start with no intent, as after a sticky restart, and a repeated start command
        // must reuse the thread already polling.
        app.service.get().onStartCommand(null, 0, 2); // as the system restarts a sticky service
        app.service.startCommand(0, 3);
        Thread.sleep(200);
        assertTrue(polling.containsAll(AppDriver.threadsIn("ReceiveMsg$CheckmsgThread"))); // no new thread (earlier tests' may have ended)
    }

    /** Hands the app one friend message as the receive service would, with the time it was sent. */
    void poll(String text, int time) {
        // One message in the shape of a poll reply; the text goes in unescaped, so callers pass it
        // already JSON-escaped. Sender 1 is unknown to the ChatStub, which refuses the reply.
        String answer = "{\"retcode\":0,\"result\":[{\"poll_type\":\"message\",\"value\":{\"msg_id\":1,\"from_uin\":1,\"time\":"
                + time + ",\"content\":[[\"font\",{}],\"" + text + "\"]}}]}";
        // The package restricts the broadcast to this app's receivers; idling delivers it before
        // returning.
        Intent intent = new Intent("android.intent.action.MY_RECEIVER").setPackage(app.activity.getPackageName());
        app.activity.sendBroadcast(intent.putExtra("img", answer.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        AppDriver.idle();
    }
}
