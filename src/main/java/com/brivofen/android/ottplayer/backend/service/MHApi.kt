/*
 * Holds one MHApi instance, built by init and read through getInstance, which throws until init
 * has run, so init must come first. Each public method turns into one MHApiService endpoint call
 * and hands it to ARestService.enqueue, which maps the Retrofit result onto the caller's
 * WrapperCallback. The override of onSubcodeReceived reads the activity stored by registerActivity
 * in the companion; that reference and the instance are static state that outlive any one
 * activity. Saves whose callers pass no callback go through LoggingCallback.
 */
package com.brivofen.android.ottplayer.backend.service

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brivofen.android.ottplayer.SubscriptionInactiveActivity
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.rest.model.SavedSettings
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.google.gson.annotations.SerializedName
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's REST client over the base URL from the config (e.g. "http://host/v1/"). Each request
 * carries the token of AuthenticationManager as "Authorization: Bearer <token>". Callbacks run on
 * the main thread. A "subscription inactive" answer makes the registered activity open
 * SubscriptionInactiveActivity instead of failing the call, so the screen left shows no error.
 */
class MHApi private constructor(val baseUrl: String) : ARestService() {

    /**
     * Retrofit proxy of MHApiService, fixed for the instance's lifetime, so a different base URL
     * needs a new instance through init.
     */
    private val service: MHApiService

    init {
        // Each request gives up after 15 seconds to connect or 30 seconds waiting for data, which
        // reaches the callback's failure as an IOException.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                // Read on each call, so a login after init is used at once.
                val token = AuthenticationManager.getInstance().loginData?.accessToken
                val request = if (token.isNullOrEmpty()) {
                    chain.request()
                } else {
                    // header() replaces any Authorization header the request already has rather
                    // than adding a second one; a null or empty token leaves the request without
                    // one.
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
            .build()
        // The executor posts every Retrofit callback to the main looper, so the callback paths in
        // ARestService.enqueue, including onSubcodeReceived and its startActivity call, run on the
        // main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(Executor { command -> mainHandler.post(command) })
            .build()
            .create(MHApiService::class.java)
    }

    /**
     * The reference is weak, so it does not keep a finished activity alive; once the activity is
     * collected, onSubcodeReceived finds nothing and the failure reaches the caller.
     */
    fun registerActivity(activity: Activity) {
        registeredActivity = WeakReference(activity)
    }

    /**
     * After this, a subscription-inactive answer reaches the call's failure callback as a
     * BadRequestException.
     */
    fun unregisterActivity() {
        registeredActivity = null
    }

    /**
     * ARestService.enqueue calls this only for HTTP 400 answers whose body parsed with a nonzero
     * subcode. Example: subcode 200022 with a live registered activity opens the screen and
     * returns true, so the callback gets neither success nor failure; subcode 200019 returns false
     * and the callback gets the BadRequestException.
     */
    override fun onSubcodeReceived(subcode: Int): Boolean {
        if (subcode != ARestService.SUBCODE_SUBSCRIPTION_INACTIVE) {
            return false
        }
        // With no registered activity, or one already collected, this returns false so the failure
        // reaches the callback.
        val activity = registeredActivity?.get() ?: return false
        // Opened once; the next screen registers itself again.
        registeredActivity = null
        val intent = Intent(activity, SubscriptionInactiveActivity::class.java)
        // With both flags the task the new activity starts in is cleared first, so the screens
        // under it, including the one that made the call, are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        return true
    }

    fun login(
        callback: ARestService.WrapperCallback<LoginResponse>,
        username: String,
        password: String,
        isAutoLogin: Boolean
    ) {
        // The credentials go as a JSON body with keys username, password and autoLogin; the
        // LoginResponse parsed by Gson reaches callback.success.
        enqueue(service.login(LoginRequest(username, password, isAutoLogin)), callback)
    }

    fun checkForValidToken(callback: ARestService.WrapperCallback<Void>, refresh: Boolean, isAutoLogin: Boolean) {
        // Both flags go as query values "true" or "false"; with a Void result, success receives a
        // null body.
        enqueue(service.checkToken(refresh, isAutoLogin), callback)
    }

    /**
     * withCurrentEpg asks the server to put each channel's current programme into "currentepg".
     */
    fun getAvailableChannels(callback: ARestService.WrapperCallback<ChannelsResponse>, withCurrentEpg: Boolean) {
        enqueue(service.getChannels(withCurrentEpg), callback)
    }

    /**
     * Programmes of the channels whose EPG changed after lastUpdate (the largest changets stored).
     */
    fun getEpgChanges(
        lastUpdate: Long,
        isTempChanges: Boolean,
        callback: ARestService.WrapperCallback<EPGResponseNew>
    ) {
        enqueue(service.getEpgChanges(lastUpdate, isTempChanges), callback)
    }

    /**
     * full gives the whole list (used for rows per category); otherwise the top entries only.
     */
    fun getMostWatchedShows(callback: ARestService.WrapperCallback<EPGResponseNew>, full: Boolean) {
        enqueue(service.getMostWatched(full), callback)
    }

    fun getMyShows(callback: ARestService.WrapperCallback<EPGResponseNew>) {
        enqueue(service.getMyShows(), callback)
    }

    fun getFilteredResults(
        categoryId: String,
        subcategoryId: String,
        callback: ARestService.WrapperCallback<EPGResponseNew>
    ) {
        enqueue(service.getFiltered(categoryId, subcategoryId), callback)
    }

    /**
     * Title search; the returned call can be cancelled.
     */
    fun searchEpgs(query: String, callback: ARestService.WrapperCallback<EPGResponseNew>): Call<EPGResponseNew> {
        // Returns the same Call that enqueue started, which is what EPGService.searchEpgs cancels;
        // Retrofit reports the cancel through onFailure, so the failure sees a call with
        // isCanceled true.
        return enqueue(service.search(query), callback)
    }

    fun getCategories(callback: ARestService.WrapperCallback<CategoryResponse>) {
        enqueue(service.getCategories(), callback)
    }

    fun getDefaultVideoList(callback: ARestService.WrapperCallback<GlobalSettingsListResponse>) {
        enqueue(service.getVideoList(), callback)
    }

    fun getDefaultSubsList(callback: ARestService.WrapperCallback<GlobalSettingsListResponse>) {
        enqueue(service.getSubtitlesList(), callback)
    }

    fun getDefaultAudioList(callback: ARestService.WrapperCallback<GlobalSettingsListResponse>) {
        enqueue(service.getAudioList(), callback)
    }

    fun getDefaultSettings(callback: ARestService.WrapperCallback<DefaultSettingsResponse>) {
        enqueue(service.getDefaultSettings(), callback)
    }

    fun saveGlobalSettings(settings: DefaultSettings) {
        // Nobody waits on this save: success is ignored and failures are only logged, with no
        // retry.
        enqueue(service.saveDefaultSettings(settings), LoggingCallback("saveGlobalSettings"))
    }

    fun getSettings(callback: ARestService.WrapperCallback<SettingsResponse>) {
        enqueue(service.getSettings(), callback)
    }

    fun saveSettings(settings: SavedSettings) {
        enqueue(service.saveSettings(settings), LoggingCallback("saveSettings"))
    }

    /**
     * A wrong old password or a new password that differs from its repeat fails with a
     * BadRequestException, which is a SubCodeException (200019, 200003).
     */
    fun changeUserPassword(callback: ARestService.WrapperCallback<Void>, request: ChangeUserPasswordRequest) {
        enqueue(service.changePassword(request), callback)
    }

    fun getUserPin(callback: ARestService.WrapperCallback<ChannelDefaultPinWrapper>) {
        enqueue(service.getUserPin(), callback)
    }

    fun saveUserPin(settings: GlobalChannelSettings) {
        enqueue(service.saveUserPin(settings), LoggingCallback("saveUserPin"))
    }

    /**
     * For the calls whose callers don't wait for the answer.
     */
    private class LoggingCallback(private val name: String) : ARestService.WrapperCallback<Void> {
        override fun success(response: Void?) {}

        override fun failure(call: Call<Void>?, t: Throwable?) {
            // A subscription-inactive 400 taken over by onSubcodeReceived never gets here; any
            // other failure is logged at warning level with its stack trace.
            Log.w(TAG, "$name failed", t)
        }
    }

    /**
     * Gson writes these three values as the JSON body of login under the names in SerializedName.
     */
    internal class LoginRequest(
        @SerializedName("username") val username: String,
        @SerializedName("password") val password: String,
        @SerializedName("autoLogin") val autoLogin: Boolean
    )

    internal interface MHApiService {
        @POST("login")
        fun login(@Body body: LoginRequest): Call<LoginResponse>

        @GET("token/check")
        fun checkToken(@Query("refresh") refresh: Boolean, @Query("auto") auto: Boolean): Call<Void>

        @GET("channels")
        fun getChannels(@Query("currentepg") withCurrentEpg: Boolean): Call<ChannelsResponse>

        @GET("epg/changes")
        fun getEpgChanges(@Query("since") since: Long, @Query("temp") temp: Boolean): Call<EPGResponseNew>

        @GET("epg/mostwatched")
        fun getMostWatched(@Query("full") full: Boolean): Call<EPGResponseNew>

        @GET("epg/myshows")
        fun getMyShows(): Call<EPGResponseNew>

        @GET("epg/filter")
        fun getFiltered(
            @Query("category") category: String,
            @Query("subcategory") subcategory: String
        ): Call<EPGResponseNew>

        @GET("epg/search")
        fun search(@Query("q") query: String): Call<EPGResponseNew>

        @GET("categories")
        fun getCategories(): Call<CategoryResponse>

        @GET("settings/lists/video")
        fun getVideoList(): Call<GlobalSettingsListResponse>

        @GET("settings/lists/subtitles")
        fun getSubtitlesList(): Call<GlobalSettingsListResponse>

        @GET("settings/lists/audio")
        fun getAudioList(): Call<GlobalSettingsListResponse>

        @GET("settings/default")
        fun getDefaultSettings(): Call<DefaultSettingsResponse>

        @POST("settings/default")
        fun saveDefaultSettings(@Body settings: DefaultSettings): Call<Void>

        @GET("settings/device")
        fun getSettings(): Call<SettingsResponse>

        @POST("settings/device")
        fun saveSettings(@Body settings: SavedSettings): Call<Void>

        @POST("user/password")
        fun changePassword(@Body request: ChangeUserPasswordRequest): Call<Void>

        @GET("user/pin")
        fun getUserPin(): Call<ChannelDefaultPinWrapper>

        @POST("user/pin")
        fun saveUserPin(@Body settings: GlobalChannelSettings): Call<Void>
    }

    companion object {
        private const val TAG = "MHApi"

        /**
         * Read by getInstance without a lock, so the field is volatile to make an instance built
         * inside init visible to other threads.
         */
        @Volatile
        private var instance: MHApi? = null

        /**
         * Kept across init calls, like the login state in AuthenticationManager.
         */
        @Volatile
        private var registeredActivity: WeakReference<Activity>? = null

        /**
         * Builds the client for baseUrl. A repeated call with the same URL keeps the client unless
         * reset is true; the login state and the registered activity are always kept.
         */
        @JvmStatic
        @JvmOverloads
        fun init(baseUrl: String, reset: Boolean = false) {
            // Locking on the companion lets only one of two concurrent init calls build a client;
            // the other sees the result.
            synchronized(this) {
                val current = instance
                if (current == null || reset || current.baseUrl != baseUrl) {
                    instance = MHApi(baseUrl)
                }
            }
        }

        @JvmStatic
        fun getInstance(): MHApi {
            // Before the first init this throws; ChannelController.loadChannels catches it and
            // reports false, while EPGService.searchEpgs lets it propagate.
            return instance ?: throw IllegalStateException("MHApi is not initialized")
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null
    }
}
