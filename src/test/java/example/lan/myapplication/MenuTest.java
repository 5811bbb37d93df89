/*
 * Exercises the options menu: importing reply files through the file dialog, quitting and signing
 * in again, the back key with its ongoing notification, and the exit item with and without a
 * login. importFile writes a file under OpenFileDialog.selfrootpath and opens it by walking the
 * dialog's list one path segment at a time. replyFile reads the reply file at
 * OpenFileDialog.selfpath, to which imports and learned answers are written.
 */
package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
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
     * Depth-first search for the first ListView in a view tree; returns null if there is none.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Writes the file under the app's folder, then imports it through the menu and the file dialog. */
    void importFile(String name, byte[] data) throws Exception {
        File file = new File(OpenFileDialog.selfrootpath, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        shadowOf(app.activity).clickMenuItem(R.id.action_importtxt);
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView rows = listIn(dialog.getWindow().getDecorView());
        // The walk starts from the external storage root, so the path is taken relative to it,
        // without the leading slash.
        String path = file.getAbsolutePath().substring(Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1);
        // Splitting after each slash keeps it on folder names, e.g. "a/b/mine.txt" gives "a/",
        // "b/" and "mine.txt", each matched exactly against an adapter item.
        for (String step : path.replace("/", "/\n").split("\n")) {
            int row = 0;
            while (!step.equals(rows.getAdapter().getItem(row)))
                row++;
            shadowOf(rows).performItemClick(row);
            AppDriver.idle();
        }
        // Picking the file closes the dialog.
        assertFalse(dialog.isShowing());
    }

    String replyFile() throws Exception {
        return new String(Files.readAllBytes(new File(OpenFileDialog.selfpath).toPath()), "UTF-8");
    }

    @Test
    public void importedRepliesAreUsed() throws Exception {
        app.login("123456", "pass123");
        // One line is separated by a tab and the other by a space; both give a pair. The TreeMap
        // only fixes the order for the comparison.
        importFile("mine.txt", "芝麻开门\t门开了\n天王盖地虎 宝塔镇河妖\n".getBytes("UTF-8"));
        assertEquals("{天王盖地虎=[宝塔镇河妖], 芝麻开门=[门开了]}", new java.util.TreeMap<>(LoginActivity.m_map).toString());
        // The reply file stores the space-separated pair in tab form.
        assertTrue(replyFile().contains("天王盖地虎\t宝塔镇河妖"));
        int mark = AppDriver.mark();
        AppDriver.stub().friendMessage(10002, "#天王盖地虎");
        AppDriver.waitForEvent(mark, "send friend 10002: 宝塔镇河妖");
    }

    @Test
    public void importFormsAndInvalidFile() throws Exception {
        // Questions and answers on alternate lines with blank lines between; the same pairs must
        // come out of GBK with LF line endings and of UTF-8 with CRLF line endings.
        String pairs = "问一\n答一\n\n问二\n答二\n\n问三\n答三\n";
        importFile("lines.txt", pairs.getBytes("GBK"));
        assertEquals(3, LoginActivity.m_map.size());
        assertEquals("[答二]", LoginActivity.m_map.get("问二").toString());
        importFile("lines8.txt", pairs.replace("\n", "\r\n").getBytes("UTF-8"));
        assertEquals("[答三]", LoginActivity.m_map.get("问三").toString());
        importFile("spaces.txt", "问 答\n".getBytes("GBK"));
        // The map holds only this file's pair afterwards, so each import replaces the earlier
        // replies rather than adding to them.
        assertEquals("{问=[答]}", LoginActivity.m_map.toString());
        ShadowToast.reset();
        // A line with no answer makes the whole file invalid.
        importFile("none.txt", "没有答案的一行\n".getBytes("UTF-8"));
        assertTrue(ShadowToast.showedToast("导入的文本文件无效！"));
    }

    @Test
    public void quitThenLogInAgain() throws Exception {
        app.login("123456", "pass123");
        int mark = AppDriver.mark();
        shadowOf(app.activity).clickMenuItem(R.id.action_quitqq);
        AppDriver.waitForEvent(mark, "logout 123456");
        AppDriver.waitFor(() -> app.view(R.id.account_input).isShown());
        assertFalse(app.view(R.id.receivelistview).isShown());
        // Quitting clears the cookies before the form comes back.
        assertEquals("", LoginActivity.mycookies.toString());
        mark = AppDriver.mark();
        app.signIn("123456", "pass123");
        app.passPage("pass123");
        AppDriver.waitForEvent(mark, "group list 123456");
        // Receiving must have restarted before a new message can be answered.
        AppDriver.waitFor(() -> app.view(R.id.receivelistview).isShown() && !LoginActivity.bStopReceiveMsg);
        AppDriver.stub().friendMessage(10002, "#还在吗");
        AppDriver.waitForEvent(mark, "send friend 10002");
    }

    @Test
    public void backKeyNotificationAndExit() throws Exception {
        app.login("123456", "pass123");
        // Back while logged in is consumed: a toast is shown and the task moves to the background
        // instead of finishing.
        assertTrue(app.back());
        assertTrue(ShadowToast.showedToast("软件在后台运行，如想彻底退出，需点菜单键，选退出菜单！"));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        app.controller.pause().stop();
        // Stopping the screen leaves exactly one notification, flagged as ongoing.
        assertEquals(1, shadowOf(notes).size());
        assertTrue((shadowOf(notes).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        app.controller.start().resume();
        int mark = AppDriver.mark();
        shadowOf(app.activity).clickMenuItem(R.id.action_settings);
        // The exit item logs out, sends the exit ping, stops the service and finishes; destroying
        // the activity then removes the notification.
        AppDriver.waitForEvent(mark, "exit ping 123456");
        AppDriver.waitFor(() -> app.activity.isFinishing());
        assertTrue(AppDriver.stub().events().subList(mark, AppDriver.mark()).contains("logout 123456"));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        app.controller.pause().stop().destroy();
        assertEquals(0, shadowOf(notes).size());
    }

    @Test
    public void exitWhenNotLoggedInSavesAndFinishes() throws Exception {
        // Without a login, exit finishes at once and the auto-login choice is still saved to the
        // "data" preferences.
        app.view(R.id.autologin).performClick();
        shadowOf(app.activity).clickMenuItem(R.id.action_settings);
        assertTrue(app.activity.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).getBoolean("autologin", false));
    }
}
