package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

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
        AppDriver.waitForEvent(mark, "group list 123456");
        assertTrue(app.view(R.id.receivelistview).isShown());
        assertFalse(app.view(R.id.account_input).isShown());
        assertTrue(LoginActivity.bStartedService);
        assertNotNull(app.field("m_userpwdmap"));
    }
}
