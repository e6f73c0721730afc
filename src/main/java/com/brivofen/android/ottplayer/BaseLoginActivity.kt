/*
 * Runs the shared login screen flow: it fetches a remote configuration, signs the user in with
 * retries, waits for a database update and then opens MainActivity. DownloadConfigAsync stores the
 * base URL and developer PIN, hands the URL to initMhApiAndStartAutoLogin and enables the login
 * button. executeLoginWithUsernameAndPassword drives MHApi.login through Failsafe, where
 * LoginCallback turns each answer into complete or retry, and routes the outcome to onLoginSuccess
 * or onLoginFailure. On success the credentials and token expiry are stored and checkForDbUpdates
 * starts the update. Its EventBus progress, finish and failure events move the progress bar and
 * finally call goToTelevision.
 */
package com.brivofen.android.ottplayer

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.brivofen.android.ottplayer.backend.ConfigResponse
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateProgressEvent
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.ExitAppUtil
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.distribute.Distribute
import com.microsoft.appcenter.distribute.DistributeListener
import com.microsoft.appcenter.distribute.ReleaseDetails

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.ExecutionContext
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.FailsafeException
import net.jodah.failsafe.RetryPolicy

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

/**
 * Subclasses supply the views, the abstract error hooks, the database update and the MHApi setup.
 * This class wires them into the login and loading sequence.
 */
abstract class BaseLoginActivity : BaseActivity() {
    protected var loginButton: Button? = null
    protected var userNameInput: EditText? = null
    protected var passwordInput: EditText? = null
    protected var accountTextView: TextView? = null
    /**
     * Digits that switch to developer mode when typed through onLoginButtonKeyEvent. A downloaded
     * config replaces it with devPIN, and this default is used again when devPIN is null or empty.
     */
    protected var loginDevCode: String? = "820105"
    var progressBar: ProgressBar? = null
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Target value of the latest animateProgress call. Each call adds its offset, so it
     * accumulates: 0 becomes 10 after login, then grows by each DbUpdateProgressEvent's progress.
     */
    private var finalProgress = 0
    protected val appsPreferences: SharedPreferences = SharedPreferencesHelper.getAppPrefs()
    /**
     * Duration in ms of the first progress step. onLoginSuccess overwrites it with the measured
     * login time, capped at 500.
     */
    private var approximateRequestTime: Long = 250
    private var lastLoginButtonInputTime: Long = 0
    private val inputTypeHandler = Handler()
    /**
     * Digits typed so far toward loginDevCode. It is cleared when more than 3000 ms pass between
     * two number presses, measured against lastLoginButtonInputTime.
     */
    private val loginFocusKeyBuilder = StringBuilder()
    /**
     * Kept so onPause can cancel a config download that is still running.
     */
    private var urlsAsyncTask: DownloadConfigAsync? = null

    /**
     * Shared by login and config download. Only IOException is retried, so any other failure ends
     * at once. Delays start at 1 s and double up to 32 s, and retrying stops once 60 s have passed
     * since the first attempt.
     */
    protected val mRetryPolicy: RetryPolicy = RetryPolicy()
        .retryOn(IOException::class.java)
        .withBackoff(1, 32, TimeUnit.SECONDS)
        .withMaxDuration(60, TimeUnit.SECONDS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The trace registered here under "Loading Screen" is started in onLoginSuccess and
        // stopped in onStop, so all three places must use the same name.
        TraceHelper.addNewTrace("Loading Screen")
    }

    protected fun goToTelevision() {
        // AppCenter Distribute is set up only once, and only if the
        // configuration contains a valid app id.
        if (!AppCenter.isConfigured()) {
            val appId = appsPreferences.getString("hockey_app_id", null)

            // The id must be exactly 32 hex digits with no dashes, which the substring calls below
            // rely on. For example, 0123456789abcdef0123456789abcdef becomes
            // 01234567-89ab-cdef-0123-456789abcdef.
            if (appId != null && Regex("[a-fA-F0-9]{8}[a-fA-F0-9]{4}[a-fA-F0-9]{4}[a-fA-F0-9]{4}[a-fA-F0-9]{12}")
                    .matchEntire(appId) != null
            ) {
                // Don't check for updates automatically when the SDK starts.
                Distribute.disableAutomaticCheckForUpdate()

                Distribute.setListener(object : DistributeListener {
                    // Bound to the looper of the thread that runs goToTelevision, so the
                    // postponement is posted back onto that thread instead of running inside the
                    // SDK callback.
                    val mHandler = Handler()

                    override fun onReleaseAvailable(
                        activity: Activity?,
                        releaseDetails: ReleaseDetails?
                    ): Boolean {
                        // Optional releases are postponed instead of prompting
                        // the user; mandatory ones are left to the SDK.
                        if (releaseDetails != null && !releaseDetails.isMandatoryUpdate) {
                            mHandler.post {
                                // -2: postpone the update
                                Distribute.notifyUpdateAction(-2)
                            }
                            // Returning true tells the SDK this listener has handled the release,
                            // so it shows no dialog of its own. Returning false leaves the SDK's
                            // default handling in place.
                            return true
                        }
                        return false
                    }
                })

                // The app id is stored without dashes; format it as a UUID.
                AppCenter.start(
                    this.application,
                    String.format(
                        "%s-%s-%s-%s-%s",
                        appId.substring(0, 8),
                        appId.substring(8, 12),
                        appId.substring(12, 16),
                        appId.substring(16, 20),
                        appId.substring(20)
                    ),
                    Distribute::class.java
                )
                // An explicit check is needed because automatic checking was disabled above.
                Distribute.checkForUpdate()
            }
        }

        val intent = Intent(this, MainActivity::class.java)
        val callerIntent = getIntent()
        val bundle = callerIntent.extras
        // The two extras are forwarded only as a pair, and start defaults to 0 if it can't be read
        // as a long.
        if (bundle != null && bundle.containsKey("chan_id") && bundle.containsKey("start")) {
            intent.putExtra("chan_id", callerIntent.getStringExtra("chan_id"))
            intent.putExtra("start", callerIntent.getLongExtra("start", 0))
        }
        startActivity(intent)
    }

    /**
     * Returns true to consume every first press of a number key, even one that doesn't complete
     * the code. Repeats, key-ups and all other keys return false, so normal navigation still
     * reaches the button.
     */
    protected fun onLoginButtonKeyEvent(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Developer mode can't be activated once AppCenter is configured.
        if (AppCenter.isConfigured()) {
            return false
        }

        // Check if a key corresponding to a number is pressed
        if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
            // A key was pressed, process it only if the key has just been pressed
            if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
                // pass all the other presses
                return false
            }

            // Reset the log-in button focus key builder if the previous
            // key press was outside of the allowed threshold.
            if (System.currentTimeMillis() - lastLoginButtonInputTime > 3000) {
                loginFocusKeyBuilder.delete(0, loginFocusKeyBuilder.length)
            }

            // Add the current key to the key builder and keep track on the position in time
            // so we can track long terms key presses and reset the key builder if needed.
            lastLoginButtonInputTime = System.currentTimeMillis()
            // Subtracting KEYCODE_0 turns a digit key into its digit, so KEYCODE_8 appends "8" and
            // the builder holds the typed digits as text.
            loginFocusKeyBuilder.append(keyCode - KeyEvent.KEYCODE_0)

            // Check if the key builder contains the target combination and switch to developer mode.
            if ((loginFocusKeyBuilder.toString() == loginDevCode)) {
                SharedPreferencesHelper.getAppPrefs().edit().putBoolean("IS_DEV", true)
                    .apply()
                // The button stays disabled until onPostExecute re-enables it. Because IS_DEV is
                // now set, downloadConfig appends ?env=dev to the URL.
                loginButton?.isEnabled = false
                updateAccountText()
                Toast.makeText(this, R.string.msg_switch_to_dev, Toast.LENGTH_LONG).show()

                downloadConfig()
            }
            return true
        }
        return false
    }

    protected fun downloadConfig() {
        urlsAsyncTask = DownloadConfigAsync()
        // Each call replaces the stored task, so onPause can only cancel the most recent one.
        urlsAsyncTask!!.execute()
    }

    override fun shouldUseDefaultOpenMenu(): Boolean {
        return false
    }

    private fun updateAccountText() {
        if (accountTextView == null) return
        val accRes = if (SharedPreferencesHelper.getAppPrefs()
                .getBoolean("IS_DEV", false)
        ) R.string.dev_account else R.string.account
        accountTextView!!.setText(accRes)
    }

    /**
     * Runs asynchronously. getAsync calls MHApi.login on the scheduler, and each failure the
     * policy retries calls login again after the backoff delay. The elapsed time passed to
     * onLoginSuccess covers the whole attempt, including retries.
     */
    protected fun executeLoginWithUsernameAndPassword(username: String, password: String) {
        // Each login attempt gets its own single-thread scheduler, which runs the retry delays and
        // is shut down when the attempt completes.
        val scheduler = Executors.newScheduledThreadPool(1)
        Failsafe.with<LoginResponse>(
            mRetryPolicy
        ).with(scheduler)
            .onComplete { _, _ -> scheduler.shutdown() }
            .onSuccess { response: LoginResponse, context: ExecutionContext ->
                val result = LoginDataWrapper(
                    response.data
                )
                onLoginSuccess(
                    username,
                    password,
                    result,
                    context.elapsedTime.toMillis()
                )
            }
            .onFailure { t ->
                onLoginFailure(
                    t
                )
            }
            .getAsync { execution ->
                MHApi.getInstance().login(
                    LoginCallback(execution),
                    username, password, false
                )
            }
    }

    /**
     * A task cancelled with interruption never reaches onPostExecute, so a paused screen doesn't
     * apply the config or start auto login. Unregistering pairs with the register in onResume.
     */
    override fun onPause() {
        if (MHApi.isInitialized()) {
            MHApi.getInstance().unregisterActivity()
        }
        if (urlsAsyncTask != null && !urlsAsyncTask!!.isCancelled) {
            urlsAsyncTask!!.cancel(true)
        }
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        updateAccountText()
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so DbUpdate events posted while the screen is paused are
        // not delivered here. Registering twice would throw, and the unregister in onPause
        // prevents that.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        TraceHelper.stopTrace("Loading Screen")
    }

    /*
     * Login functions
     * */
    private fun onLoginSuccess(
        username: String,
        password: String,
        result: LoginDataWrapper,
        elapsedTimeMillis: Long
    ) {
        val t = TraceHelper.getTrace("Loading Screen")
        // The "Loading Screen" trace starts only after a successful login, so it covers the
        // database loading phase.
        t?.start()
        // Store the credentials securely
        SecuredSharedPrefsHelper.putSecureString(
            "loginUsername", username,
            this, appsPreferences
        )
        SecuredSharedPrefsHelper.putSecureString(
            "loginPassword", password,
            this, appsPreferences
        )
        SecuredSharedPrefsHelper.putSecureString(
            "login_token",
            result.accessToken, this, appsPreferences
        )
        val lastUsername = appsPreferences.getString(
            "lastUsername",
            null
        )
        // The preference is rewritten only when a different user signs in.
        if (username != lastUsername) {
            // Remember last username
            appsPreferences.edit()
                .putString("lastUsername", username).apply()
        }

        // Clear password
        if (passwordInput != null) {
            passwordInput!!.setText("")
        }
        // expiresIn is multiplied by 1000 before it is added to ServerTimeHelper's current time.
        // For example, expiresIn 3600 adds 3,600,000.
        val tokenExpireTime = ServerTimeHelper.getCurrentTime()+result.expiresIn * 1000L
        appsPreferences.edit().putLong("token_expire_time", tokenExpireTime).apply()
        AuthenticationManager.getInstance().setLoginData(result)

        // DB update
        checkForDbUpdates().also { approximateRequestTime = elapsedTimeMillis }

        // The assignment in also runs after checkForDbUpdates returns, so the measured login time,
        // retries included, becomes the duration. A login that took 1200 ms is capped to 500, so
        // the bar moves from 0 to 10 over 500 ms.
        if (approximateRequestTime > 500) {
            approximateRequestTime =
                500 // Set a hard limit for our approximation
        }

        animateProgress(10, approximateRequestTime)
    }

    /**
     * Receives the final failure after the policy stops. Since only IOException is retried, an
     * IOException here means retries ran out, while a BadRequestException arrives on its first
     * occurrence.
     */
    private fun onLoginFailure(t: Throwable) {
        when (t) {
            is IOException -> {
                onNetworkFailure()
            }

            is BadRequestException -> {
                val errorBody = t.errorBody
                if (errorBody == null) {
                    // This cannot be retried
                    onInvalidResponse()
                } else {
                    // Only 200001 and 200036 have their own hooks. Every other subcode goes to
                    // onBadRequest with the server's description.
                    when (errorBody.subcode) {
                        200001 -> { // invalid email address
                            onInvalidEmailAddress()
                        }

                        200036 -> {
                            onWrongCredentials()
                        }

                        else -> {
                            onBadRequest(
                                errorBody.subcode,
                                errorBody.description
                            )
                        }
                    }
                }
            }
            else -> {
                // This cannot be retried
                onUnhandledException(t)
            }
        }
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out and it calls finishActivity().
     * Subclasses can override this to keep the screen open.
     */
    protected open fun onInvalidResponse() {
        AlertDialog.Builder(this).setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_invalid_server_response)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> finishActivity() }
            .show()
    }

    /**
     * Also used by onDbUpdateFailed for an IOException raised during the database update.
     */
    protected open fun onNetworkFailure() {
        AlertDialog.Builder(this).setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.no_internet_connection)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> finishActivity() }
            .show()
    }

    /**
     * Shows the throwable's localized message as is, and that message may be null.
     */
    protected open fun onUnhandledException(t: Throwable) {
        AlertDialog.Builder(this).setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(t.localizedMessage)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> finishActivity() }
            .show()
    }

    /**
     * Jumps the bar to the last target, cancelling any running animation, then animates by offset
     * over duration ms. For example, finalProgress 10, offset 20 and duration 300 move the bar
     * from 10 to 30 and leave finalProgress at 30. finalProgress is updated at once, so the next
     * call starts from this target even if this animation has not finished.
     */
    private fun animateProgress(offset: Int, duration: Long) {
        setLoadingProgress(finalProgress)
        val animateTo = finalProgress + offset
        progressAnimator = ObjectAnimator.ofInt(
            progressBar, "progress",
            finalProgress, animateTo
        )
        progressAnimator?.duration = duration
        progressAnimator?.interpolator = LinearInterpolator()
        progressAnimator?.start()
        finalProgress = animateTo
    }

    private fun setLoadingProgress(progress: Int) {
        // Cancelling first stops a running animator from overwriting the value on its next frame.
        progressAnimator?.cancel()
        progressBar?.progress = progress
    }

    /**
     * Subclasses start the database update here. The screen moves on only when a
     * DbUpdateFinishedEvent arrives on EventBus, and reports errors through DbUpdateFailedEvent.
     */
    abstract fun checkForDbUpdates()

    abstract fun onInvalidEmailAddress();

    abstract fun onWrongCredentials();

    abstract fun onBadRequest(code: Int, description: String);

    /*
     * Classes
     * */
    protected inner class DownloadConfigAsync :
        AsyncTask<Void?, Void?, ConfigResponse?>() {
        /**
         * Runs off the main thread and blocks through every retry. Failsafe wraps the final
         * IOException in a FailsafeException once retrying stops, and the catch swallows it,
         * leaving response null.
         */
        protected override fun doInBackground(vararg params: Void?): ConfigResponse? {
            val dev = SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false)
            // A stored config_url takes precedence over the built-in default.
            var urlString: String = SharedPreferencesHelper.getAppPrefs().getString("config_url", null) ?: "https://config.example/v1/android/config"
            if (dev) {
                urlString += "?env=dev"
            }
            val client = OkHttpClient()
            val request: Request = Request.Builder()
                .url(urlString)
                .build()
            var response: Response? = null
            try {
                response = Failsafe.with<Response?>(mRetryPolicy)
                    .get<Response?>(Callable { FirebasePerfOkHttpClient.execute(client.newCall(request)) })
            } catch (e: FailsafeException) {
            }
            var config: ConfigResponse? = null
            // An error status gives a null config and the same fallback.
            if (response != null && response.isSuccessful) {
                try {
                    val configJson = response.body()?.string()
                    val configTypeToken = object : TypeToken<ConfigResponse>() {}
                    // Malformed JSON, or a body that can't be read, also gives a null config and
                    // the same fallback.
                    config = Gson().fromJson<ConfigResponse>(configJson, configTypeToken.type)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return config
        }

        /**
         * Runs on the main thread only if the task was not cancelled. A received config sets the
         * server time and developer PIN and is saved both to preferences and to the database. With
         * no config, the stored base_url is reused.
         */
        protected override fun onPostExecute(response: ConfigResponse?) {
            var baseUrl: String?
            if (response != null) {
                appsPreferences.getBoolean("IS_DEV", false)
                val data: ConfigResponse.Data =
                    response.data
                loginDevCode = data.devPIN
                if (loginDevCode == null || loginDevCode == "") {
                    loginDevCode = "820105"
                }
                ServerTimeHelper.onServerTimeReceived(data.serverTime)
                val currentTimestamp = System.currentTimeMillis()
                val e = appsPreferences.edit()
                baseUrl = data.baseUrl + "/" + data.apiVersion + "/"
                e.putString("base_url", baseUrl)
                e.putLong("base_url_last_timestamp", currentTimestamp)
                e.putString("loginDomain", data.loginDomain)
                e.putString("hockey_app_id", data.hockeyAppId)
                // commit writes synchronously, so the values are on disk before the database
                // update and auto login below.
                e.commit()
                val configDbModel = ConfigDbModel(
                    baseUrl,
                    currentTimestamp, data.loginDomain, data.hockeyAppId
                )
                DBManager.getInstance(this@BaseLoginActivity)
                    .updateConfig(configDbModel)
            } else {
                // fall back to the stored base URL
                baseUrl = appsPreferences.getString("base_url", "")
            }

            // Exiting is the only outcome here, and auto login is never attempted.
            if (baseUrl != null && baseUrl.isEmpty()) { // no base URL from the server or the stored preferences
                ToastUtil.showStyledToastMessage(
                    this@BaseLoginActivity,
                    getString(R.string.no_internet_connection)
                )
                ExitAppUtil.exitApp(this@BaseLoginActivity)
            } else if (baseUrl != null) {
                if (!baseUrl.endsWith("/v1/")) {
                    baseUrl += "/v1/"
                }
                initMhApiAndStartAutoLogin(baseUrl)
                // Login is enabled only after MHApi has its base URL. This also undoes the disable
                // from the developer-code path.
                loginButton?.isEnabled = true
            }
        }
    }

    /**
     * Adapts MHApi's callback to a Failsafe AsyncExecution. Success completes the execution and
     * triggers onSuccess. Every failure goes to retry, where the policy either schedules another
     * attempt or completes with failure, which triggers onFailure. Being a nested class, it holds
     * no reference to the activity.
     */
    class LoginCallback(asyncExecution: AsyncExecution) :
        FailsafeWrapperCallback<LoginResponse>(asyncExecution) {
        public override fun success(result: LoginResponse) {
            complete(result)
        }

        public override fun failure(call: Call<LoginResponse>, t: Throwable) {
            retry(t)
        }
    }

    /*
     * EventBus subscribers
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFinished(event: DbUpdateFinishedEvent) {
        // Snaps the bar to 100 and cancels any step animation before leaving the screen.
        setLoadingProgress(100)
        goToTelevision()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFailed(event: DbUpdateFailedEvent) {
        // Stops the running step at its target so the bar shows a fixed value under the error
        // dialog.
        setLoadingProgress(finalProgress)
        val t = event.throwable
        when (t) {
            is IOException -> {
                onNetworkFailure()
            }

            else -> {
                onUnhandledException(t)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressEvent(event: DbUpdateProgressEvent) {
        // Each event's progress is a step added to the running total, not an absolute value.
        animateProgress(event.progress, event.duration)
    }

    /**
     * Receives a non-empty base URL that ends in /v1/. It is called before the login button is
     * enabled.
     */
    abstract fun initMhApiAndStartAutoLogin(baseUrl: String)
}
