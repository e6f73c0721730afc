package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;

import com.brivofen.android.ottplayer.start.BackendStandIn;
import com.brivofen.android.ottplayer.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
public class LoginTest {
    @Test
    public void loginWithStandInUserReachesTheTv() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        host.launch(BackendStandIn.url());
        host.perform("click welcome_login_button");
        host.settle(2000);
        host.perform("text login_view_username anna@tv.example");
        host.perform("text login_view_password anna1234");
        host.perform("click login_view_login_button");
        host.settle(6000);
        assertEquals(MainActivity.class, host.foreground().getClass());
    }
}
