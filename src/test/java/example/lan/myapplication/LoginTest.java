/*
 * Checks sign-in against the ChatStub: the form shown at start, the full login chain, the captcha,
 * refusals by the form and by the server, and the remembered password with auto-login. signIn
 * fills in and submits the form, passPage answers the page that follows with the password, and
 * login does both. Entries in the event log such as "check", "login refused" and "group list" mark
 * each stage reached.
 */
package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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

    @Test
    public void startShowsTheLoginForm() {
        // Before login only the form is visible; the message list stays hidden.
        assertTrue(app.view(R.id.account_input).isShown());
        assertTrue(app.view(R.id.password).isShown());
        assertTrue(app.view(R.id.qq_sign_in_button).isShown());
        assertTrue(app.view(R.id.setting).isShown());
        assertFalse(app.view(R.id.receivelistview).isShown());
    }

    @Test
    public void loginRunsTheWholeChain() throws Exception {
        int mark = AppDriver.mark();
        app.login("123456", "pass123");
        // The group list is the last stage waited for; by then the list has replaced the form and
        // the service flag is set.
        AppDriver.waitForEvent(mark, "group list 123456");
        assertTrue(app.view(R.id.receivelistview).isShown());
        assertFalse(app.view(R.id.account_input).isShown());
        assertTrue(LoginActivity.bStartedService);
        assertNotNull(app.field("m_userpwdmap"));
    }

    @Test
    public void captchaIsAskedShownAndChecked() throws Exception {
        int mark = AppDriver.mark();
        app.signIn("234567", "word234");
        // This account is met with a captcha: first the dialog's button appears, then the picture,
        // which is loaded after the dialog opens.
        AppDriver.waitFor(() -> app.view(R.id.vcodebutton) != null);
        AppDriver.waitFor(() -> ((ImageView) app.view(R.id.imageView)).getDrawable() != null);
        assertFalse(app.view(R.id.account_input).isShown());
        app.type(R.id.editText1, "XXXX");
        app.click(R.id.vcodebutton);
        app.passPage("word234");
        AppDriver.waitForToast("验证码不正确");
        // The refusal event ends with the reason, which tells a wrong captcha from a wrong
        // password.
        assertTrue(AppDriver.waitForEvent(mark, "login refused 234567").endsWith("wrong captcha"));

        // The refusal starts a new check, which asks for the captcha again: the right code logs in.
        AppDriver.waitFor(() -> app.view(R.id.vcodebutton) != null && app.view(R.id.vcodebutton).isShown());
        app.type(R.id.editText1, "k7qp");
        app.click(R.id.vcodebutton);
        app.passPage("word234");
        AppDriver.waitForToast("登录成功！");
        // After a successful login the captcha views are gone, so looking them up gives null.
        assertNull(app.view(R.id.vcodebutton));
        assertTrue(app.view(R.id.receivelistview).isShown());
    }

    @Test
    public void closingTheCaptchaEndsTheAttempt() {
        app.signIn("234567", "word234");
        AppDriver.waitFor(() -> app.view(R.id.vcodebutton) != null);
        // Back closes the captcha dialog and returns to the form without a login.
        app.activity.onBackPressed();
        AppDriver.idle();
        assertNull(app.view(R.id.vcodebutton));
        assertTrue(app.view(R.id.account_input).isShown());
        // The no-response monitor's new sign-in finds no session to go on with; no dialog was shown yet.
        LoginActivity.mUIHandler.sendEmptyMessage(57);
        AppDriver.waitForToast("无法登录，验证码失效或被腾讯暂时限制登录了，请重试");
        int mark = AppDriver.mark();
        // A plain tap on sign-in then starts a fresh check, which asks for a captcha again.
        app.click(R.id.qq_sign_in_button);
        AppDriver.waitForEvent(mark, "check 234567");
        AppDriver.waitFor(() -> app.view(R.id.vcodebutton) != null);
    }

    @Test
    public void refusalsOfTheFormAndTheServer() throws Exception {
        EditText number = app.view(R.id.account_input), password = app.view(R.id.password);
        // Each form error is set on its field: an empty number, a number that is too short, and a
        // password that is too short.
        app.signIn("", "pass123");
        assertEquals(app.activity.getString(R.string.error_field_required), String.valueOf(number.getError()));
        app.signIn("9999", "pass123");
        assertEquals(app.activity.getString(R.string.error_invalid_email), String.valueOf(number.getError()));
        app.signIn("123456", "abcd");
        assertEquals(app.activity.getString(R.string.error_invalid_password), String.valueOf(password.getError()));

        // After a form error the corrected form goes out at once, and a wrong password is refused.
        int mark = AppDriver.mark();
        app.signIn("123456", "wrong99");
        app.passPage("wrong99");
        AppDriver.waitForToast("帐号或密码不正确");
        assertTrue(AppDriver.waitForEvent(mark, "login refused 123456").endsWith("wrong password"));
        assertTrue(number.isShown());
        // A refused login leaves the form shown and does not start the receive service.
        assertFalse(LoginActivity.bStartedService);
    }

    @Test
    public void rememberedPasswordAndAutoLogin() throws Exception {
        // Ticking auto-login before logging in saves it, so the next start checks the account by
        // itself.
        app.click(R.id.autologin);
        app.login("123456", "pass123");
        app.finish();

        AppDriver again = new AppDriver();
        int mark = AppDriver.mark();
        again.start();
        AppDriver.waitForEvent(mark, "check 123456");
        EditText number = again.view(R.id.account_input), password = again.view(R.id.password);
        assertEquals("123456", number.getText().toString());
        password.setText("");
        // Clearing the password and moving focus off the number field fills the remembered
        // password back in.
        number.getOnFocusChangeListener().onFocusChange(number, false);
        assertEquals("pass123", password.getText().toString());
        again.passPage("pass123");
        AppDriver.waitForEvent(mark, "group list 123456");
        // The first driver is already finished, so tearDown must finish the second.
        app = again;
    }
}
