/*
 * Entry screen whose single login button, focused on start, opens the login activity. The back key
 * ends the app through the exit helper rather than just closing this screen.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.ExitAppUtil

class WelcomeActivity : LeanbackActivity() {
    private var loginButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        loginButton = findViewById(R.id.welcome_login_button)
        // The button gets focus so that a select press on the remote triggers it straight away.
        loginButton?.requestFocus()
        loginButton?.setOnClickListener {
            val loginIntent = Intent(this, LoginActivity::class.java).apply {
                // With NEW_TASK and CLEAR_TOP, a login instance already in the task is brought
                // forward and the activities above it are removed.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(loginIntent)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        event?.apply {
            // The key action is not checked, so the exit helper runs on both the press and the
            // release of back. The event is still passed to the base class afterwards.
            if (keyCode == KeyEvent.KEYCODE_BACK)
                ExitAppUtil.exitApp(this@WelcomeActivity)
            return super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }

}
