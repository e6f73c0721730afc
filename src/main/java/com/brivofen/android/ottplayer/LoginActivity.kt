/*
 * Runs the login screen, which waits for a network, then either reuses a stored token, logs in
 * with stored credentials or shows the username and password fields. onCreate binds the views and
 * starts two repeating UI loops, for tutorial text and loading text, on loginTutorialHandler.
 * onStart registers a network callback with a 60 second timeout, and the first usable network
 * triggers downloadConfig. The overridden initMhApiAndStartAutoLogin hook then initializes MHApi
 * and calls startLoginOrAutologin. A token check retries through Failsafe; success leads to
 * checkForDbUpdates, and each failure type is routed to re-login, the session limit screen or an
 * error dialog.
 */
package com.brivofen.android.ottplayer

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.loadingtutorial.LoginTutorialModel
import com.brivofen.android.ottplayer.loadingtutorial.LoginTutorialRepository
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.managers.FontManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.io.IOException
import java.net.NetworkInterface
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.Failsafe

import retrofit2.Call

/**
 * Activity responsible for showing the login screen.
 */
class LoginActivity : BaseLoginActivity() {

    /**
     * Set in onCreate and used to show the keyboard on focus, hide it after a password editor
     * action and restart input on a DPAD center release.
     */
    private var imm: InputMethodManager? = null
    private var loginView: ViewGroup? = null
    /**
     * Shared by the tutorial loop and the loading text loop, so clearing it in onStop stops both.
     */
    private val loginTutorialHandler = Handler()
    private val focusHandler = Handler()
    /**
     * Read from the launch intent and consumed once by startLoginOrAutologin, which resets both
     * flags to their defaults so that later calls behave as a plain autologin.
     */
    private var mSwitchAccount = false
    private var mReuseToken = true

    private var mConnectivityManager: ConnectivityManager? = null
    /**
     * Non-null only while registered. unregisterNetworkCallback nulls it first, so further calls
     * do nothing.
     */
    private var mNetworkCallback: NetworkCallback? = null

    /**
     * Holds only the 60 second network timeout, so removing all of its messages cancels just that
     * timeout.
     */
    private val mRequestNetworkTimeoutHandler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        mSwitchAccount = intent.getBooleanExtra("com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT", false)
        mReuseToken = intent.getBooleanExtra("com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN", true)

        // Runs before setContentView, so on first open the welcome activity is started on top
        // while this screen still builds behind it.
        showWelcomeScreen()

        setContentView(R.layout.activity_login)

        loginView = findViewById(R.id.loading_layout_login)

        progressBar = findViewById(R.id.loading_progress)
        accountTextView = findViewById(R.id.account_text_view)
        userNameInput = findViewById(R.id.login_view_username)
        passwordInput = findViewById(R.id.login_view_password)
        loginButton = findViewById(R.id.login_view_login_button)
        // Starts the 15 second tutorial loop with the long-update layout, which puts the progress
        // bar at the progressBarMarginTop offset.
        loadTutorial(true)
        loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())
        initTextFieldsAndButton()
        passwordInput?.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            showKeyBoard(v, hasFocus)
        }
        userNameInput?.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            showKeyBoard(v, hasFocus)
        }
        mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun showWelcomeScreen() {
        val prefs = SharedPreferencesHelper.getAppPrefs()
        // A missing key counts as first open. The flag is written as false before the welcome
        // activity starts, so it is shown at most once per install.
        if (prefs.getBoolean("is_first_open", true)) {
            prefs.edit().putBoolean("is_first_open", false).apply()
            val welcomeIntent = Intent(applicationContext, WelcomeActivity::class.java)
            startActivity(welcomeIntent)
        }
    }

    private fun showKeyBoard(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Only gaining focus shows the keyboard. Losing focus leaves it alone.
            imm?.showSoftInput(v, 0)
        }
    }

    override fun onStart() {
        super.onStart()

        // On the first network with internet capability, the timeout is cancelled and the callback
        // unregistered before downloadConfig, so the config download starts once per registration.
        mNetworkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                mRequestNetworkTimeoutHandler.removeCallbacksAndMessages(null)
                unregisterNetworkCallback()
                downloadConfig()
            }
        }

        mConnectivityManager?.registerNetworkCallback(NetworkRequest.Builder().addCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), mNetworkCallback)
        // If no network shows up within 60 s (60000 ms), the callback is dropped and a network
        // failure is reported instead. onStop cancels this.
        mRequestNetworkTimeoutHandler.postDelayed({
            unregisterNetworkCallback()
            onNetworkFailure()
        }, TimeUnit.SECONDS.toMillis(60))
    }

    override fun onStop() {
        super.onStop()
        // Tears down everything onStart and onCreate scheduled, so no callback or loop fires while
        // the activity is stopped.
        unregisterNetworkCallback()
        loginTutorialHandler.removeCallbacksAndMessages(null)
        focusHandler.removeCallbacksAndMessages(null)
        mRequestNetworkTimeoutHandler.removeCallbacksAndMessages(null)
    }

    override fun initMhApiAndStartAutoLogin(baseUrl: String) {
        MHApi.init(baseUrl, true)
        MHApi.getInstance().registerActivity(this)
        startLoginOrAutologin()
    }

    /**
     * Shows the next tutorial text and schedules the following one.
     */
    private fun loadTutorial(isLongUpdate: Boolean) {
        // isLongUpdate selects both the tutorial text set and the progress bar top margin. The
        // same flag is passed to the next run 15000 ms later, so the loop keeps running until
        // loginTutorialHandler is cleared.
        val tutorial: LoginTutorialModel = LoginTutorialRepository.getNextTutorial(isLongUpdate)
        findViewById<TextView>(R.id.tutorialText)?.setText(tutorial.getTutorialText(this), TextView.BufferType.SPANNABLE)
        // The as? cast yields null for any other layout params type, and then the margin step is
        // skipped.
        val progressBarParams = progressBar?.layoutParams as? RelativeLayout.LayoutParams
        progressBarParams?.run {
            val topMarginResourceId: Int =
                if (isLongUpdate) R.dimen.progressBarMarginTop else R.dimen.progressBarGoneMarginTop
            topMargin = resources.getDimension(topMarginResourceId).toInt()
            progressBar?.layoutParams = this
        }
        loginTutorialHandler.postDelayed({
            loadTutorial(isLongUpdate)
        }, 15 * 1000L)
    }

    /**
     * Shows the given loading text and schedules the next one.
     *
     * @param textId  - The string resource id of the text to show
     */
    private fun loadLoadingText(textId: Int) {
        findViewById<TextView>(R.id.loadingTextView)?.setText(textId)
        // Swaps the loading text every 500 ms, taking the next id from the repository each time.
        loginTutorialHandler.postDelayed({
            loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())
        }, 500)
    }

    /**
     * Start auto login if possible, otherwise show login view.
     */
    private fun startLoginOrAutologin() {
        // Copies the flags, then restores the defaults, so a retry after a failed token check
        // reads stored credentials and tokens normally.
        val switchAccount = mSwitchAccount
        val reuseToken = mReuseToken

        mSwitchAccount = false
        mReuseToken = true

        var username: String? = null
        var password: String? = null
        var securedUsername: String? = null
        var securedPassword: String? = null
        // An empty token means there is no token, so the token branch below needs a non-empty
        // value.
        var token: String? = ""
        var expireTime: Long = 0
        var autoLogin = false

        if (!switchAccount) {
            username = appsPreferences.getString("loginUsername", null)
            password = appsPreferences.getString("loginPassword", null)

            // Both plain and secured credential pairs are read. The secured pair takes precedence
            // in the branch order below.
            securedUsername = SecuredSharedPrefsHelper.getSecureString("loginUsername", null, this, appsPreferences)
            securedPassword = SecuredSharedPrefsHelper.getSecureString("loginPassword", null, this, appsPreferences)

            if (reuseToken) {
                token = SecuredSharedPrefsHelper.getSecureString("login_token", "", this, appsPreferences)
                expireTime = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0)
                // The token is reused only while server time is more than two hours before expiry.
                // For example, expireTime 10,000,000 ms gives a threshold of 2,800,000 ms, so a
                // server time of 3,000,000 ms sets autoLogin to false. A missing expireTime of 0
                // gives a negative threshold, which also yields false.
                val twoHoursBeforeExpire = Date()
                twoHoursBeforeExpire.time = expireTime - 2 * 60 * 60 * 1000
                val nowDate = Date()
                nowDate.time = ServerTimeHelper.getCurrentTime()
                autoLogin = nowDate.before(twoHoursBeforeExpire)
            }
        }

        // Order of preference: valid token, then secured credentials, then plain credentials, then
        // manual entry.
        if (token != null && token.isNotEmpty() && autoLogin) {
            checkForValidToken(token, expireTime)
        } else if (securedUsername != null && securedPassword != null) {
            executeLoginWithUsernameAndPassword(securedUsername, securedPassword)
        } else if (username != null && password != null) {
            executeLoginWithUsernameAndPassword(username, password)
        } else {
            showLoginFields()
        }
    }

    private fun showLoginFields() {
        userNameInput?.isFocusable = true
        passwordInput?.isFocusable = true
        loginView?.visibility = View.VISIBLE

        // A zero delay still posts the focus request behind the current message, so it runs after
        // the visibility change has been processed.
        focusHandler.postDelayed({
            userNameInput?.requestFocus()
        }, 0

        )
    }

    /**
     * Reached after a successful token check. It starts the EPG service with PostEvents unless the
     * activity is already destroyed, and it always hides the login fields.
     */
    override fun checkForDbUpdates() {
        UpdateDbManager.updateRecommended(this)

        if (!isDestroyed) {
            val intent = Intent(this, UpdateEPGDbService::class.java)
            intent.putExtra("PostEvents", true)
            startService(intent)
        }
        loginView?.visibility = View.INVISIBLE
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which shows the fields again for
     * another attempt.
     */
    override fun onWrongCredentials() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_wrong_credentials)
            .setPositiveButton(R.string.ok) { _, _ ->
                showLoginFields()
            }
            .show()
    }

    override fun onInvalidEmailAddress() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_invalid_email_address)
            .setPositiveButton(R.string.ok) { _, _ ->
                showLoginFields()
            }
            .show()
    }

    /**
     * Shows the server text with the code appended. For example, "Bad input" with code 400 becomes
     * "Bad input (400)".
     */
    override fun onBadRequest(code: Int, description: String) {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(description + " (" + code + ")")
            .setPositiveButton(R.string.ok) { _, _ ->
                showLoginFields()
            }
            .show()
    }

    private fun checkForValidToken(token: String, expireTime: Long) {
        // The login data is set before the check and cleared again if the check finally fails. Its
        // lifetime is the seconds left until the stored expire time (epoch ms).
        AuthenticationManager.getInstance().loginData = LoginDataWrapper(token, ((expireTime - ServerTimeHelper.getCurrentTime()) / 1000).toInt())
        // This single-thread scheduler belongs to this one check and is shut down in onComplete,
        // so repeated checks do not leave threads behind.
        val scheduler = Executors.newScheduledThreadPool(1)
        // Every API failure calls retry, so mRetryPolicy decides whether to make another attempt.
        // onFailure runs once Failsafe gives up, and onSuccess runs after complete().
        Failsafe.with<Void>(mRetryPolicy)
            .with(scheduler)
            .onComplete { _, _ -> scheduler.shutdown() }
            .onSuccess { _ ->
                checkForDbUpdates()
            }
            .onFailure { ex ->
                AuthenticationManager.getInstance().loginData = null
                // There is no call object at this point, so null is passed. A null ex is handled
                // the same as a rejected token.
                onCheckForValidTokenFailure(null, ex)
            }
            .runAsync { execution ->
                MHApi.getInstance().checkForValidToken(
                    object : FailsafeWrapperCallback<Void>(execution) {
                        override fun success(response: Void?) {
                            complete()
                        }

                        override fun failure(call: Call<Void>, ex: Throwable) {
                            retry(ex)
                        }
                    }, false, false)
            }
    }

    /**
     * Maps a failed token check to a next step. A null ex or a subcode of 200004 or 200020 drops
     * the stored token and picks a login path again. An IOException is reported as a network
     * failure. A BadRequestException without a body is reported as an invalid response.
     */
    private fun onCheckForValidTokenFailure(call: Call<*>?, ex: Throwable?) {
        if (ex == null) {
            appsPreferences.edit().remove("login_token").remove("token_expire_time").apply()
            startLoginOrAutologin()
        } else if (ex is IOException) {
            onNetworkFailure()
        } else if (ex is BadRequestException) {
            val errorBody = ex.getErrorBody()

            if (errorBody == null) {
                onInvalidResponse()
                return
            }

            // Subcode 200021 replaces the whole task with SessionLimitExceededActivity. Any other
            // subcode shows the server description and finishes on OK.
            when (errorBody.subcode) {
                200004,
                200020,
                -> {
                    appsPreferences.edit().remove("login_token").remove("token_expire_time").apply()
                    startLoginOrAutologin()
                }
                200021 -> {
                    val intent = Intent(this, SessionLimitExceededActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }
                else -> AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.login_activity_error_dialog_title)
                    .setMessage(errorBody.description + " (" + errorBody.subcode + ")")
                    .setPositiveButton(R.string.ok) { _, _ ->
                        finishActivity()
                    }
                    .show()
            }
        } else {
            onUnhandledException(ex)
        }
    }

    private fun unregisterNetworkCallback() {
        // Clears the field before unregistering, so the timeout and onAvailable paths cannot
        // unregister the same callback twice.
        mNetworkCallback?.let { nnNetworkCallback ->
            mNetworkCallback = null
            mConnectivityManager?.let { nnConnectivityManager ->
                nnConnectivityManager.unregisterNetworkCallback(nnNetworkCallback)
            }
        }
    }

    /**
     * Initialize the textField inputs and login button.
     */
    private fun initTextFieldsAndButton() {
        // The last username is prefilled unless the user is switching accounts, with the cursor
        // placed after the text.
        val savedUsername: String? =
            if (!mSwitchAccount) appsPreferences.getString("lastUsername", null) else null
        if (savedUsername != null) {
            userNameInput?.setText(savedUsername)
            userNameInput?.setSelection(savedUsername.length)
        }

        userNameInput?.typeface = FontManager.getInstance(this).getFont(FontManager.FontType.MONTSERRAT_REGULAR)
        passwordInput?.typeface = FontManager.getInstance(this).getFont(FontManager.FontType.MONTSERRAT_REGULAR)

        passwordInput?.setOnEditorActionListener { v, _, _ ->
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
            // Returning false lets normal editor action handling continue after the keyboard is
            // hidden.
            false
        }

        userNameInput?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Removes every space and moves the cursor to the end, so "a b" becomes "ab" with
                // the cursor at 2. The setText call fires this watcher again, but the cleaned text
                // has no space, so that second pass stops.
                if (s.toString().contains(" ")) {
                    ToastUtil.showStyledToastMessage(this@LoginActivity, getString(R.string.no_space_allowed))
                    userNameInput?.setText(userNameInput?.text.toString().replace(" ", ""))
                    userNameInput?.setSelection(userNameInput?.text.toString().length)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        loginButton?.setOnKeyListener { v, keyCode, event -> onLoginButtonKeyEvent(v, keyCode, event) }
        loginButton?.setOnClickListener {
            val username: String? = userNameInput?.text?.toString()
            val password: String? = passwordInput?.text?.toString()
            // Both fields must be non-empty. isNullOrEmpty smart-casts both values to non-null in
            // the else branch.
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                ToastUtil.showStyledToastMessage(this@LoginActivity, getString(R.string.please_fill_fields))
                userNameInput?.requestFocus()
            } else {
                BaseApplication.setCrashlyticsUserIdentifier(username)
                executeLoginWithUsernameAndPassword(username, password)
            }
        }
    }

    /**
     * Releasing DPAD center while the password field has focus restarts its input method
     * connection. The event is still passed on to super in every case.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                when (event.action) {
                    KeyEvent.ACTION_UP -> {
                        if (passwordInput?.isFocused == true) {
                            imm?.restartInput(passwordInput)
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Formats a six-byte hardware address as 12 lowercase hex digits. Byte arguments are widened
     * by 256 when negative, so -1 prints as ff.
     */
    private fun getMacAddress(interfaceName: String): String {
        try {
            val networkInterface = NetworkInterface.getByName(interfaceName)
            networkInterface?.run {
                val macBytes = hardwareAddress
                // Returns an empty string when the interface is missing, has no hardware address
                // or does not have exactly six bytes. Any exception thrown during lookup also
                // falls through to the empty result.
                if (macBytes == null || macBytes.size != 6) {
                    return ""
                } else {
                    return String.format("%02x%02x%02x%02x%02x%02x", macBytes[0], macBytes[1], macBytes[2], macBytes[3],
                        macBytes[4],
                        macBytes[5])
                }
            }
        } catch (e: Exception) {
        }

        return ""
    }

}
