/*
 * Drives the app under Robolectric to check the group picker, the manual reply screen and the
 * learning of answers. Each test logs in through AppDriver and feeds messages through
 * AppDriver.stub(). It then checks two things: the app's "items" list, where question and answer
 * rows alternate, and the event log entries after a mark. A screen opened from the main activity
 * is started with AppDriver.startNext while the main controller is paused. It is paused, stopped
 * and destroyed again before the main controller resumes.
 */
package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupListTest {
    /**
     * Toast shown once an answer has been added to the local replies; the last test checks it is
     * absent for an empty answer and present after learning.
     */
    static final String LEARNED = "已提交新的答案到本地自动回复中，下次机器人将会自动调用此答案！";
    /**
     * A new driver per test: setUp starts it and tearDown finishes it, so each test begins at the
     * login form.
     */
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
    }

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * Renders each laid-out row as its name plus "+" when its check box is ticked or "-" when not,
     * joined by spaces, e.g. "测试群+ 闲聊群-". Only rows that exist as child views are read, so the
     * list must already be laid out.
     */
    static String names(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++)
            s.append(((TextView) lv.getChildAt(i).findViewById(R.id.tvName)).getText())
                    .append(((CheckBox) lv.getChildAt(i).findViewById(R.id.cbCheck)).isChecked() ? "+" : "-").append(' ');
        return s.toString().trim();
    }

    /** Two group messages: the one in 闲聊群 must be passed over, the one in 测试群 answered. */
    void onlyTheCheckedGroupIsAnswered(String tag) throws Exception {
        // The unticked group's message goes in first, so waiting for the ticked group's message
        // gives the earlier one its turn before the list is searched.
        AppDriver.stub().groupMessage(20002, 10006, "#闲聊群" + tag);
        AppDriver.stub().groupMessage(20001, 10004, "#测试群" + tag);
        app.waitForShown("测试群" + tag);
        // Rows show the text without its leading '#', so a row for the unticked group's message
        // would begin with that group's name.
        for (MsgItem item : (List<MsgItem>) app.field("items"))
            assertFalse(item.msg, item.msg.startsWith("闲聊群"));
    }

    @Test
    public void groupListPicksGroupsAndWritesToOne() throws Exception {
        app.login("123456", "pass123");
        AppDriver.stub().friendMessage(10002, "#早上好");
        // at is the question row; its answer row is at + 1 and is only added later, hence the wait
        // before reading it.
        int at = app.waitForShown("早上好");
        AppDriver.waitFor(() -> items().size() > at + 1);
        String shown = items().get(at + 1).msg;
        app.click(R.id.buttongroup);
        app.controller.pause();
        ActivityController<CheckListView> list = AppDriver.startNext(app.activity, CheckListView.class);
        ListView lv = list.get().findViewById(R.id.lv);
        // Both groups start ticked.
        assertEquals("测试群+ 闲聊群+", names(lv));
        CheckBox select = list.get().findViewById(R.id.select);
        // Tapping the select box with every row ticked leaves them all ticked; the second tap
        // clears them all.
        select.performClick();
        AppDriver.idle();
        assertEquals("测试群+ 闲聊群+", names(lv));
        select.performClick();
        AppDriver.idle();
        assertEquals("测试群- 闲聊群-", names(lv));
        // Ticks only the first row, so from here on only that group is answered.
        lv.getChildAt(0).findViewById(R.id.cbCheck).performClick();
        assertEquals("测试群+ 闲聊群-", names(lv));

        // Tapping a row opens the manual send screen for that group; the send event below shows
        // the first row is group 20001.
        shadowOf(lv).performItemClick(0);
        ActivityController<ManualSendMsg> manual = AppDriver.startNext(list.get(), ManualSendMsg.class);
        ((EditText) manual.get().findViewById(R.id.maneditText)).setText("大家好");
        // A mark is the current length of the event log, so waitForEvent only matches events after
        // it.
        int mark = AppDriver.mark();
        manual.get().findViewById(R.id.mansendbutton).performClick();
        AppDriver.waitForEvent(mark, "send group 20001: 大家好");
        // Sending to a group from the list screen leaves the earlier friend message's answer row
        // unchanged.
        assertEquals(shown, items().get(at + 1).msg);   // no message's answer is touched
        // The top screen is torn down first, then the list, and only then does the main screen
        // resume.
        manual.pause().stop().destroy();
        list.pause().stop().destroy();
        app.controller.resume();
        onlyTheCheckedGroupIsAnswered("一");

        // the selection holds for the next login too
        shadowOf(app.activity).clickMenuItem(R.id.action_quitqq);
        AppDriver.waitFor(() -> app.view(R.id.account_input).isShown());
        mark = AppDriver.mark();
        app.signIn("123456", "pass123");
        app.passPage("pass123");
        // After signing in again, the test waits for the group list to load and for receiving to
        // restart before checking that the selection still holds.
        AppDriver.waitForEvent(mark, "group list 123456");
        AppDriver.waitFor(() -> !LoginActivity.bStopReceiveMsg);
        onlyTheCheckedGroupIsAnswered("二");
    }

    List<MsgItem> items() {
        // The main activity's message rows, read through AppDriver.field.
        return (List<MsgItem>) app.field("items");
    }

    /** Taps the list entry and opens the manual reply for it; the list's screen pauses meanwhile. */
    ActivityController<ManualSendMsg> tap(int position) {
        // The main screen is paused before the manual screen starts, as the platform does when one
        // activity covers another.
        shadowOf((ListView) app.view(R.id.receivelistview)).performItemClick(position);
        app.controller.pause();
        return AppDriver.startNext(app.activity, ManualSendMsg.class);
    }

    /** Types the answer, sends it and leaves the screen. */
    void answer(ActivityController<ManualSendMsg> manual, String text) {
        ((EditText) manual.get().findViewById(R.id.maneditText)).setText(text);
        manual.get().findViewById(R.id.mansendbutton).performClick();
        // Idling after the click lets the send and the learning run before the screen is torn
        // down.
        AppDriver.idle();
        manual.pause().stop().destroy();
        app.controller.resume();
        // A second idle lets the work done on resume finish before the caller asserts.
        AppDriver.idle();
    }

    @Test
    public void manualReplyToATappedMessageIsSentAndLearned() throws Exception {
        app.login("123456", "pass123");
        AppDriver.stub().friendMessage(10002, "#天王盖地虎");
        int at = app.waitForShown("天王盖地虎");
        AppDriver.waitFor(() -> items().size() > at + 1);
        ActivityController<ManualSendMsg> manual = tap(at);
        // Tapping a question row fills the ask field with that question and ticks the
        // add-to-replies box by default.
        assertEquals("天王盖地虎", ((EditText) manual.get().findViewById(R.id.asktextView)).getText().toString());
        assertTrue(((CheckBox) manual.get().findViewById(R.id.addtodatacheckBox)).isChecked());
        int mark = AppDriver.mark();
        answer(manual, "宝塔镇河妖");
        AppDriver.waitForEvent(mark, "send friend 10002: 宝塔镇河妖");
        assertEquals("宝塔镇河妖", items().get(at + 1).msg);
        // The learned pair is written to the reply file at OpenFileDialog.selfpath as question,
        // tab, answer.
        String file = new String(Files.readAllBytes(new File(OpenFileDialog.selfpath).toPath()), "UTF-8");
        assertTrue(file.contains("天王盖地虎\t宝塔镇河妖"));
        mark = AppDriver.mark();   // asked again, the learned answer comes back
        AppDriver.stub().friendMessage(10002, "#天王盖地虎");
        AppDriver.waitForEvent(mark, "send friend 10002: 宝塔镇河妖");
        // The repeated question is answered from the learned pair: the events since the mark
        // contain no "web answer".
        assertFalse(AppDriver.stub().events().subList(mark, AppDriver.mark()).toString().contains("web answer"));

        // a message in a group session is answered in that session
        AppDriver.stub().sessionMessage(20001, 10004, "#私下问");
        int sess = app.waitForShown("私下问");
        answer(tap(sess), "私下答");
        AppDriver.waitForEvent(mark, "send sess 20001/10004: 私下答");
    }

    @Test
    public void emptyAnswerAndLearningOnly() throws Exception {
        app.login("123456", "pass123");
        int mark = AppDriver.mark();
        AppDriver.stub().friendMessage(10002, "#月亮几点睡");
        // Waiting for the automatic reply first makes sure the answer row exists before it is
        // read.
        AppDriver.waitForEvent(mark, "send friend 10002");
        int at = app.waitForShown("月亮几点睡");
        String shown = items().get(at + 1).msg;
        mark = AppDriver.mark();
        ShadowToast.reset();
        // A whitespace-only answer sends nothing, shows neither toast, and changes neither the row
        // nor m_map.
        answer(tap(at), "   ");
        assertFalse(ShadowToast.showedToast("已发出消息") || ShadowToast.showedToast(LEARNED));
        assertEquals(shown, items().get(at + 1).msg);
        assertFalse(LoginActivity.m_map.containsKey("月亮几点睡"));

        // the answer line has neither group nor number: only learning
        ActivityController<ManualSendMsg> manual = tap(at + 1);
        assertTrue(ShadowToast.showedToast("当前群号和qq号都为空，所以仅能用于添加新答案到本地的自动回复中。"));
        answer(manual, "我是机器人");
        assertTrue(ShadowToast.showedToast(LEARNED));
        // The answer row's own text becomes the learned question; m_map keeps a list of answers
        // per question, hence the brackets.
        assertEquals("[我是机器人]", LoginActivity.m_map.get(shown).toString());
        assertEquals(shown, items().get(at + 1).msg);
        // No "send " event at all since the mark: the whitespace answer and the learn-only answer
        // both stayed local.
        assertFalse(AppDriver.stub().events().subList(mark, AppDriver.mark()).toString().contains("send "));
    }
}
