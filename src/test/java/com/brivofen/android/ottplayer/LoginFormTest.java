/*
 * Drives the login screen through Host: it sends keys, enters text, clicks and settles time, and
 * finds views by id name and the dialog that is open. It checks that a digit sequence typed on the
 * focused login button switches to the development environment within a 3 s window. It checks that
 * empty fields and spaces are refused with toasts. It also checks that each login failure type
 * maps to its dialog message, and whether that dialog's OK finishes the screen.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.brivofen.android.ottplayer.backend.service.BadRequestException;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.start.BackendStandIn;
import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import java.io.IOException;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4 on the login form: developer mode, the form's checks and the failure dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class LoginFormTest {

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * The message of the dialog currently open, read through its Robolectric shadow.
     */
    private static String message(Host host) {
        return String.valueOf(shadowOf((AlertDialog) host.dialog()).getMessage());
    }

    /**
     * Sends one key per character as KEYCODE_<digit>.
     */
    private static void digits(Host host, String digits) throws Exception {
        for (char c : digits.toCharArray()) host.perform("key KEYCODE_" + c);
    }

    @Test
    public void devCodeOnTheLoginButtonSwitchesToTheDevEnvironment() throws Exception {
        Host host = TestApp.atLogin();
        // The digits are typed while the login button has focus.
        host.find("login_view_login_button").requestFocus();
        digits(host, "820106");
        // The wait is longer than the 3 s window, so the first six digits do not switch anything.
        host.settle(3100);
        assertEquals("Account", text(host, "account_text_view"));
        // more than 3 s after the last digit the code starts again
        digits(host, "820105");
        // The second six digits switch the account text at once, with no wait.
        assertEquals("Dev account", text(host, "account_text_view"));
        assertTrue(ShadowToast.showedToast("Switched to the development environment"));
        // Gives the switch time to store the new base URL.
        host.settle(1500);
        // The stored base URL is now the server's URL followed by /dev/v1/.
        assertEquals(BackendStandIn.url() + "/dev/v1/", SharedPreferencesHelper.getAppPrefs().getString("base_url", null));
        assertTrue(host.find("login_view_login_button").isEnabled());
    }

    @Test
    public void emptyFieldsAndSpacesAreRefusedWithAToast() throws Exception {
        Host host = TestApp.atLogin();
        host.find("login_view_login_button").requestFocus();
        // Both fields are empty.
        host.perform("click login_view_login_button");
        assertTrue(ShadowToast.showedToast("Please enter your user name and password"));
        // Focus moves to the user name field, and no dialog opens.
        assertTrue(host.find("login_view_username").isFocused());
        assertNull(host.dialog());
        host.settle(2100); // one styled toast per 2 s
        // The space is removed as the text is typed, and a toast says why.
        host.perform("text login_view_username anna @tv.example");
        assertEquals("anna@tv.example", text(host, "login_view_username"));
        assertTrue(ShadowToast.showedToast("Spaces are not allowed in the user name"));
    }

    @Test
    public void wrongPasswordDialogsOkShowsTheFormAgain() throws Exception {
        Host host = TestApp.atLogin();
        host.perform("text login_view_username anna@tv.example");
        host.perform("text login_view_password wrong");
        host.perform("click login_view_login_button");
        // Waits for the server's reply to the login.
        host.settle(1500);
        assertEquals("Wrong user name or password.", message(host));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog time to close.
        host.settle(300);
        assertNull(host.dialog());
        // The loading layout is visible again and the user name field has focus.
        assertEquals(View.VISIBLE, host.find("loading_layout_login").getVisibility());
        assertTrue(host.find("login_view_username").isFocused());
    }

    @Test
    public void loginFailuresMapToTheirDialogs() throws Exception {
        Host host = TestApp.atLogin();
        Activity login = host.foreground();
        // The private failure handler is called directly through reflection, so each failure type
        // can be fed in without a server.
        Method fail = BaseLoginActivity.class.getDeclaredMethod("onLoginFailure", Throwable.class);
        fail.setAccessible(true);
        // Code 200001 has its own message. The unknown code 200099 shows the server's text with
        // the code in brackets. A null body, any other exception and an IOException each close the
        // screen when OK is pressed.
        Object[][] cases = { // what failed, the dialog's message, whether its OK closes the screen
            {new BadRequestException(new BadRequestException.ErrorBody(200001, "x")), "The user name is not a valid e-mail address.", false},
            {new BadRequestException(new BadRequestException.ErrorBody(200099, "Odd")), "Odd (200099)", false},
            {new BadRequestException(null), "The server sent an invalid response. Please try again later.", true},
            {new IllegalStateException("Boom"), "Boom", true},
            {new IOException("down"), "No internet connection", true},
        };
        for (Object[] c : cases) {
            fail.invoke(login, c[0]);
            assertEquals(c[1], message(host));
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // not settle(): the host would close a finished screen
            // The expected message labels the assertion, so a failing case can be identified.
            assertEquals(c[1].toString(), c[2], login.isFinishing());
        }
    }
}
