package com.brivofen.android.ottplayer.start;

import org.robolectric.RuntimeEnvironment;

/** Starts the app on a Host against the backend stand-in, as a user would reach a screen. */
public final class TestApp {
    private TestApp() { }

    /** Launched past the welcome screen: the login form is shown. */
    public static Host atLogin() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        host.launch(BackendStandIn.url());
        host.perform("click welcome_login_button");
        host.settle(2000);
        return host;
    }

    /** Logged in with that user of the stand-in's data; ends on the TV (MainActivity) when the login works. */
    public static Host loggedIn(String user, String password) throws Exception {
        Host host = atLogin();
        host.perform("text login_view_username " + user);
        host.perform("text login_view_password " + password);
        host.perform("click login_view_login_button");
        host.settle(6000);
        return host;
    }
}
