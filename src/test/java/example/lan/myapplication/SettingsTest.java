/*
 * Robolectric tests that drive the app through AppDriver: they change settings on the settings
 * screen, leave it with back, and check the results. The first test ends the whole app, starts a
 * new AppDriver, and checks that the fields and boxes come back and that incoming chat is handled
 * as the settings say. The second test checks how the owner field filters typed keys, and how the
 * three join-mode radio buttons each act on join requests. Incoming chat comes from
 * AppDriver.stub(), and outcomes are read from the event log it keeps and from the app's message
 * list.
 */
package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test sets this, and tearDown finishes whichever driver is current at the end. In the
     * first test that is the second driver, because the first one is finished before the restart.
     */
    AppDriver app;

    @After
    public void tearDown() {
        app.finish();
    }

    /** Taps into the field and types the text one key at a time. */
    void type(int id, String text) {
        EditText field = app.view(id);
        assertTrue(field.requestFocus());
        field.getText().clear();
        for (char c : text.toCharArray())
            field.getText().append(c);
    }

    /**
     * The cast fits both the check boxes and the radio buttons, so the same helper reads either
     * kind.
     */
    boolean checked(int id) {
        return ((CompoundButton) app.view(id)).isChecked();
    }

    @Test
    public void changedSettingsAreSavedAndRestoredInForce() throws Exception {
        app = new AppDriver();
        app.start();
        // Auto-login is switched on before signing in; after the restart the account and password
        // fields are expected to be filled again.
        app.view(R.id.autologin).performClick();
        app.login("123456", "pass123");
        app.click(R.id.titlesetting);
        assertTrue(app.view(R.id.ownerText).isShown());
        type(R.id.ownerText, "10005");
        type(R.id.badwordText, "坏话;脏话");
        type(R.id.onlyifpassText, "暗号");
        type(R.id.rejectText, "不收");
        // Each click toggles its box; the saved states checked after the restart are 2 and 4 on, 1
        // and 3 off, and the untouched 5 off.
        for (int box : new int[] { R.id.setting_checkbox1, R.id.setting_checkbox2, R.id.setting_checkbox3, R.id.setting_checkbox4 })
            app.view(box).performClick();
        app.view(R.id.radioreject).performClick();
        assertTrue(app.back());
        assertTrue(app.view(R.id.receivelistview).isShown());
        app.click(R.id.buttongroup);   // the group selection: 闲聊群 cleared
        // The click only asks for the group list activity, so it is started here; row 1 must be
        // the 闲聊群 group. Its controller is paused, stopped and destroyed before the app finishes,
        // so its lifecycle runs as it would on leaving it.
        ActivityController<CheckListView> groups = AppDriver.startNext(app.activity, CheckListView.class);
        ListView lv = groups.get().findViewById(R.id.lv);
        assertEquals("闲聊群", ((TextView) lv.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        lv.getChildAt(1).findViewById(R.id.cbCheck).performClick();
        groups.pause().stop().destroy();
        app.finish();

        app = new AppDriver();   // a new process: statics as Android would have them
        app.start();
        assertEquals("123456", ((TextView) app.view(R.id.account_input)).getText().toString());
        assertEquals("pass123", ((TextView) app.view(R.id.password)).getText().toString());
        app.passPage("pass123");  // auto-login
        // The group button is only enabled once the group list has loaded, so the service is
        // created after that.
        AppDriver.waitFor(() -> app.view(R.id.buttongroup).isEnabled());
        app.createService();
        app.click(R.id.titlesetting);
        assertEquals("10005", ((TextView) app.view(R.id.ownerText)).getText().toString());
        assertEquals("坏话;脏话", ((TextView) app.view(R.id.badwordText)).getText().toString());
        assertEquals("暗号", ((TextView) app.view(R.id.onlyifpassText)).getText().toString());
        assertEquals("不收", ((TextView) app.view(R.id.rejectText)).getText().toString());
        assertFalse(checked(R.id.setting_checkbox1));
        assertTrue(checked(R.id.setting_checkbox2));
        assertFalse(checked(R.id.setting_checkbox3));
        assertTrue(checked(R.id.setting_checkbox4));
        assertFalse(checked(R.id.setting_checkbox5));
        assertTrue(checked(R.id.radioreject) && !checked(R.id.radiopass) && !checked(R.id.radionoaction));
        assertTrue(app.back());

        // The mark is the current size of the event log; waitForEvent and the subList below look
        // only at events after it, so earlier sign-in traffic does not count.
        int mark = AppDriver.mark();
        AppDriver.stub().friendMessage(10005, "#朋友来信");          // groups only: not answered
        AppDriver.stub().groupMessage(20002, 10006, "#闲聊群来信");  // cleared group: not answered
        AppDriver.stub().joinRequest(20001, 10081, "让我进");          // refused with the reason
        AppDriver.waitForEvent(mark, "join refuse 20001/10081: 不收");
        AppDriver.stub().groupMessage(20001, 10004, "你好");         // no prefix needed, talk off
        // waitForShown gives the index of the incoming message in the message list, and the reply
        // is expected at the next index.
        assertEquals("机器人聊天功能已关闭", msg(app.waitForShown("你好") + 1));
        AppDriver.stub().groupMessage(20001, 10004, "#坏话");        // bad word: muted
        AppDriver.waitForEvent(mark, "mute 20001/10004 600");
        AppDriver.stub().groupMessage(20001, 10005, "#脏话");        // the owner is not muted; no web answer
        assertEquals("", msg(app.waitForShown("脏话") + 1));
        String events = AppDriver.stub().events().subList(mark, AppDriver.mark()).toString();
        assertFalse(events, events.contains("mute 20001/10005") || events.contains("web answer") || events.contains("send friend"));
        assertFalse(events, events.contains("send group 20002"));
        // No message containing 来信 may reach the list, whether from the friend or from the cleared
        // group.
        for (int i = 0; i < items().size(); i++)
            assertFalse(msg(i).contains("来信"));
        AppDriver.stub().groupMessage(20001, 10005, "#解除禁言10004");   // an owner's command
        AppDriver.waitForEvent(mark, "unmute 20001/10004");
    }

    @Test
    public void ownerFieldFilterAndJoinModeRadioButtons() throws Exception {
        app = new AppDriver();
        app.start();
        app.click(R.id.setting);   // from the login form
        type(R.id.ownerText, "1x0005；a;+10004#*");   // the phone keys pass '+', '#' and '*'
        assertEquals("10005;10004", ((TextView) app.view(R.id.ownerText)).getText().toString());
        app.view(R.id.radionoaction).performClick();
        assertTrue(checked(R.id.radionoaction) && !checked(R.id.radiopass) && !checked(R.id.radioreject));
        assertTrue(app.back());
        assertTrue(app.view(R.id.account_input).isShown());
        app.login("123456", "pass123");
        int mark = AppDriver.mark();
        // The join request goes in before the friend message. By the time the friend reply is
        // sent, the app has had the chance to act on the request, and the check on 10071 further
        // down proves that it did nothing.
        AppDriver.stub().joinRequest(20001, 10071, "让我进");   // no action
        AppDriver.stub().friendMessage(10002, "#在吗");
        AppDriver.waitForEvent(mark, "send friend 10002");

        app.click(R.id.titlesetting);
        app.view(R.id.radiopass).performClick();
        assertTrue(checked(R.id.radiopass) && !checked(R.id.radionoaction) && !checked(R.id.radioreject));
        type(R.id.onlyifpassText, "暗号");
        assertTrue(app.back());
        assertTrue(app.view(R.id.receivelistview).isShown());
        // In pass mode a request is approved when its text contains the onlyifpass text, here 暗号.
        AppDriver.stub().joinRequest(20001, 10072, "我有暗号");
        AppDriver.waitForEvent(mark, "join approve 20001/10072");
        String events = AppDriver.stub().events().subList(mark, AppDriver.mark()).toString();
        assertFalse(events, events.matches(".*join (approve|refuse) 20001/10071.*"));
    }

    /**
     * The list is read from the app's items field by name, so the cast is unchecked.
     */
    List<MsgItem> items() {
        return (List<MsgItem>) app.field("items");
    }

    String msg(int i) {
        return items().get(i).msg;
    }
}
