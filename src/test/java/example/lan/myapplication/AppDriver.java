/*
 * Test harness for the Robolectric tests. Each test builds one AppDriver, which resets
 * LoginActivity's static state and the app folder. The driver then works the activity through its
 * views, waits on the main looper and on the shared ChatStub's event log, and tears down with
 * finish. The waiting helpers poll with idle until a condition holds or twenty seconds pass. mark
 * records where the event log stands, so later lookups see only what happened after it.
 */
package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import chatstub.ChatStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person would, with Robolectric doing the host's part: it starts
 * LoginActivity, creates the service the app started, idles the main looper, and plays the
 * login page's part (JavaScript does not run here). All tests share one chat stand-in.
 */
class AppDriver {
    static final long OWNER = 10002, MEMBER = 10003, GROUP = 20001;
    /**
     * Static, so one stub serves every test in the run.
     */
    private static ChatStub stub;
    ActivityController<LoginActivity> controller;
    LoginActivity activity;
    ServiceController<ReceiveMsg> service;

    static ChatStub stub() throws Exception {
        // Started lazily on the first call and then kept. The constructor calls this so the stub
        // exists before any activity starts.
        if (stub == null) {
            stub = ChatStub.start(0);
            stub.useAsProxy();
        }
        return stub;
    }

    AppDriver() throws Exception {
        stub();
        // LoginActivity keeps these in statics, which survive from one test to the next unless
        // reset here.
        LoginActivity.bStartedService = false;
        LoginActivity.bStopReceiveMsg = false;
        LoginActivity.m_map.clear();
        LoginActivity.g_items = null;
        LoginActivity.m_RealGidNummap.clear();
        LoginActivity.g_bChangedreplymap = false;
        // The app's folder lies in external storage, which Robolectric makes anew for each test.
        OpenFileDialog.selfrootpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/示例qq机器人/";
        OpenFileDialog.selfpath = OpenFileDialog.selfrootpath + "autoreply.txt";
        // Deleting the reply file makes each test start with no saved replies.
        new File(OpenFileDialog.selfpath).delete();
    }

    LoginActivity start() {
        // setup runs create, start, resume and the first layout. The idle that follows runs
        // whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    <T extends View> T view(int id) {
        // The return type is inferred at the call site, so asking for the wrong view class fails
        // there with a ClassCastException.
        return activity.findViewById(id);
    }

    void type(int id, String text) {
        TextView field = view(id);
        // Sets the text without a focus change or idling, so no focus listener runs; use enter for
        // fields that react when they lose focus.
        field.setText(text);
    }

    void click(int id) {
        // performClick runs the click listener at once, and idle then runs whatever it posted.
        view(id).performClick();
        idle();
    }

    /** Ticks a check box or radio button of a shown screen (they have no click listener). */
    void tick(int id) {
        assertTrue(view(id).isShown());
        view(id).performClick();
        idle();
    }

    /** Types into a field of a shown screen and moves the focus away, so its focus listener runs. */
    void enter(int id, String text) {
        TextView field = view(id);
        // requestFocus must succeed so that clearFocus below moves the focus away and fires the
        // field's focus listener.
        assertTrue(field.isShown() && field.requestFocus());
        field.setText(text);
        field.clearFocus();
        idle();
    }

    /** Types the number and password and taps sign-in. */
    void signIn(String number, String password) {
        type(R.id.account_input, number);
        type(R.id.password, password);
        click(R.id.qq_sign_in_button);
    }

    /**
     * Plays the login page: the page finishes loading once, and its encrypted password goes to the
     * app's control interface.
     */
    void passPage(String password) throws Exception {
        // The activity shows progressDialog while the page loads. Waiting for it means the page
        // load has been requested before it is finished by hand.
        waitFor(() -> field("progressDialog") != null && ((android.app.Dialog) field("progressDialog")).isShowing());
        WebView web = view(R.id.mywebView);
        // onPageFinished is called once, with the URL the WebView last loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Object control = shadowOf(web).getJavascriptInterface("control");
        // The number and code are read from the activity's private fields, so the digest is built
        // from the values the activity holds.
        String number = (String) field("mQQstr"), code = (String) field("m_verifycode");
        ((LoginActivity.DemoJavaScriptInterface) control).toastMessage(encrypt(password, number, code));
        idle();
    }

    /** A whole login without captcha; the receive service is created as Android would. */
    void login(String number, String password) throws Exception {
        signIn(number, password);
        passPage(password);
        // The login counts as done once this toast has shown and the group button is enabled.
        waitForToast("登录成功！");
        waitFor(() -> view(R.id.buttongroup).isEnabled());
        createService();
    }

    void createService() {
        // The app only asks for the service. Robolectric records the intent, and the service is
        // built from it here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the receive service was started", intent);
        // startCommand(0, 1) passes no flags and a start id of 1.
        service = Robolectric.buildService(ReceiveMsg.class, intent).create().startCommand(0, 1);
    }

    static String encrypt(String password, String number, String code) throws Exception {
        // Hashes password + number + the code in upper case with SHA-256 and returns 64 lowercase
        // hex digits. For example, a code of "ab12" is hashed as "AB12".
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((password + number + code.toUpperCase()).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
            hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    Object field(String name) {
        try {
            Field f = LoginActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (Exception e) {
            // Reflection errors become an AssertionError, so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }

    /** Presses the back key on the activity, as the system would. */
    boolean back() {
        // onKeyDown is called directly, and its return value says whether the activity handled the
        // key.
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    /** Waits until the message list shows an entry with exactly this text; returns its position. */
    int waitForShown(String text) {
        ListView list = view(R.id.receivelistview);
        // The array holder lets the lambda store the found position. The assignment inside the
        // return always yields true because i is never negative.
        int[] at = { -1 };
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (text.equals(((MsgItem) list.getAdapter().getItem(i)).msg))
                    return (at[0] = i) >= 0;
            return false;
        });
        return at[0];
    }

    /** Starts the activity that `from` asked for, as Android would. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        // Takes the next intent the activity started and checks that it targets cls before
        // building that activity from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so work posted to the main looper counts. It
        // is rechecked every 20 ms, and the wait fails with "timed out" after twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Waits for the stand-in's first event since `from` that holds the text. */
    static String waitForEvent(int from, String text) {
        // The events are reread on each poll, and the first event at index from or later that
        // contains the text is returned.
        String[] found = new String[1];
        waitFor(() -> {
            java.util.List<String> events = stub.events();
            for (int i = from; i < events.size(); i++)
                if (events.get(i).contains(text))
                    return (found[0] = events.get(i)) != null;
            return false;
        });
        return found[0];
    }

    /** The stand-in's events since `from` that start with the prefix. */
    static java.util.List<String> events(int from, String prefix) {
        java.util.List<String> found = new java.util.ArrayList<>();
        java.util.List<String> events = stub.events();
        // subList throws if from is larger than the number of events.
        for (String e : events.subList(from, events.size()))
            if (e.startsWith(prefix))
                found.add(e);
        return found;
    }

    /** The live threads that are running a method of the class whose name ends so. */
    static java.util.Set<Thread> threadsIn(String classNameEnd) {
        java.util.Set<Thread> found = new java.util.HashSet<>();
        // A thread counts once, at its first matching frame, and its whole stack is searched, not
        // only the top frame.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : t.getValue())
                if (f.getClassName().endsWith(classNameEnd) && found.add(t.getKey()))
                    break;
        return found;
    }

    static int mark() {
        // Pass the returned count as from to waitForEvent or events to skip everything that
        // happened before.
        return stub.events().size();
    }

    void finish() {
        // The service is destroyed first. The activity is torn down only if it is not already
        // destroyed.
        if (service != null)
            service.destroy();
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
        idle();
    }
}
