/*
 * Tells the user the session limit was exceeded, showing the stored login name over a grayscale
 * copy of the background. Both buttons restart the login screen as a fresh task. Try again tells
 * it not to reuse the saved token, while switch account sets the switch-account extra instead.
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

class SessionLimitExceededActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_session_limit_exceeded)

        val sharedPreferences = SharedPreferencesHelper.getAppPrefs()
        // Read from the encrypted preferences. When no name is stored, the layout's own text
        // stays.
        val account =
            SecuredSharedPrefsHelper.getSecureString("loginUsername", null, this, sharedPreferences)
        if (account != null) {
            val accountTextView: MontserratTextView =
                findViewById(R.id.account)
            accountTextView.text = account
        }

        // A saturation of 0 turns the background grayscale.
        val matrix = ColorMatrix().apply {
            setSaturation(0f)
        }

        // mutate keeps the filter off other users of the same drawable resource.
        findViewById<ConstraintLayout?>(R.id.activity_session_limit_exceeded)?.background?.mutate()
            ?.colorFilter = ColorMatrixColorFilter(matrix)

        findViewById<Button>(R.id.try_again).setOnClickListener {
            startLoginActivity()
        }

        findViewById<Button>(R.id.switch_account).setOnClickListener {
            startLoginActivity(true)
        }
    }

    private fun startLoginActivity(switchAccount: Boolean = false) {
        val intent = Intent(this, LoginActivity::class.java)
        if (switchAccount) {
            // The two branches set different extras, so a switch-account launch carries no
            // reuse-token flag.
            intent.putExtra("com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT", switchAccount)
        } else {
            intent.putExtra("com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN", false)
        }

        // Clearing the task leaves login as the only activity, so back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    }
}
