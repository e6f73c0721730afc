package com.brivofen.android.ottplayer.managers;

import com.brivofen.android.ottplayer.model.LoginDataWrapper;

/**
 * Holds the login data (access token) of the current session. The REST client reads the token
 * from here.
 */
public class AuthenticationManager {

    private static AuthenticationManager instance;

    private volatile LoginDataWrapper loginData;

    private AuthenticationManager() {
    }

    public static synchronized AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    public LoginDataWrapper getLoginData() {
        return loginData;
    }

    /**
     * @param loginData the new login data, or null when the session's token was rejected
     */
    public void setLoginData(LoginDataWrapper loginData) {
        this.loginData = loginData;
    }
}
