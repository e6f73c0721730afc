/*
 * Tells the user the subscription is inactive, showing the stored username over a grayscale
 * background. Try again and switch account both relaunch login as the only activity in a new task.
 * Only switch account adds an extra, so try again opens login with its defaults.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.views.MontserratTextView

class SubscriptionInactiveActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscription_inactive)

        val sharedPreferences = SharedPreferencesHelper.getAppPrefs()
        // Null when no username is saved, and the account view then keeps its layout text.
        val username = SecuredSharedPrefsHelper
            .getSecureString("loginUsername", null, this, sharedPreferences)
        if (username != null) {
            val accountTextView: MontserratTextView =
                findViewById(R.id.account)
            accountTextView.text = username
        }

        // Zero saturation removes all colour from the background.
        val matrix = ColorMatrix().apply {
            setSaturation(0f)
        }
        // The drawable is mutated first so the filter changes only this screen's copy.
        findViewById<ConstraintLayout?>(R.id.activity_subscription_inactive)?.background?.mutate()
            ?.colorFilter = ColorMatrixColorFilter(matrix)

        findViewById<Button>(R.id.try_again).setOnClickListener {
            startLoginActivity()
        }

        findViewById<Button>(R.id.switch_account).setOnClickListener {
            startLoginActivity(true)
        }
    }

    private fun startLoginActivity(switchAccount: Boolean = false) {
        val loginIntent = Intent(this, LoginActivity::class.java)
        if (switchAccount) {
            loginIntent.putExtra("com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT", switchAccount)
        }
        // Removes this screen and everything beneath it from the back stack.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(loginIntent)
    }
}
