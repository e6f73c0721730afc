/*
 * Logs in through TestApp with a known user and password, and checks that the foreground activity
 * afterwards is MainActivity.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;

import com.brivofen.android.ottplayer.start.Host;
import com.brivofen.android.ottplayer.start.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class LoginTest {
    @Test
    public void loginWithStandInUserReachesTheTv() throws Exception {
        Host host = TestApp.loggedIn("anna@tv.example", "anna1234");
        assertEquals(MainActivity.class, host.foreground().getClass());
    }
}
