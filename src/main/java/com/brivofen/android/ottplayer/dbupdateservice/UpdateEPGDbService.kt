/*
 * Refreshes the local EPG table from the backend and reports how it went. updateDb first deletes
 * expired entries, then loads the channel map. If every channel's change timestamp matches the
 * stored last update, it finishes at once; otherwise it asks for EPG changes since that timestamp
 * through Failsafe, which retries I/O failures with backoff. A successful write stores the newest
 * channel timestamp and finishes, and other outcomes go through onError. postFinish and
 * postFailure both stop the service, and progress, finish and failure events are posted only when
 * the starting intent asked for them.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Intent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.RetryPolicy
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

class UpdateEPGDbService : BaseUpdateDbService("UpdateEPGDbService") {
    /**
     * Retries only IOException, waiting 1 s and then doubling up to 32 s between attempts, and
     * gives up once 60 s have passed in all.
     */
    val retryPolicy = RetryPolicy()
            .retryOn(IOException::class.java)
            .withBackoff(1, 32, TimeUnit.SECONDS)
            .withMaxDuration(60, TimeUnit.SECONDS)

    /**
     * Set afresh at the start of each updateDb; it gates every EventBus post, while stopSelf and
     * the lastUpdate stamp happen either way.
     */
    private var mPostEvents = false

    override fun updateDb(intent: Intent?) {
        mPostEvents = intent?.extras?.getBoolean("PostEvents", false) ?: false

        val currentTime = ServerTimeHelper.getCurrentTimeInSeconds()

        DBManager.getInstance(applicationContext).deleteExpiredEpgs(currentTime)

        // 0 means no successful update has been stored yet, so the skip check below cannot fire.
        val lastUpdate = SharedPreferencesHelper.getAppPrefs().getLong("last_epg_update_key", 0)
        deliverProgress(10, 200)

        // A failed channel load arrives as an empty map, so it still fetches changes;
        // biggestValueAllChannel then equals lastUpdate, and any error path ends in postFailure
        // because the channel set is empty.
        getChannels(onLoaded = { channels ->

            val channelsList = channels.values.toList()

            val biggestValueAllChannel = findBiggestChanget(channelsList, lastUpdate)

            //If all channels says no update skip
            if (channelsList.isNotEmpty() && lastUpdate != 0L && lastUpdate == biggestValueAllChannel) {
                // Nothing changed since the stored update: with lastUpdate 500 and all changets at
                // or below 500, the fold returns 500 and no fetch is made.
                postFinish()
                return@getChannels
            }

            deliverProgress(45, 7000)

            // The run's scheduler is shut down when the fetch completes.
            val scheduler = Executors.newScheduledThreadPool(1)
            Failsafe.with<EPGResponseNew>(retryPolicy)
                    .with(scheduler)
                    .onComplete { _, _ -> scheduler.shutdown() }
                    .onSuccess { epgResponse, ctx ->
                        if (epgResponse != null) {
                            // An empty change list counts as success but leaves the stored
                            // timestamp unchanged.
                            if (epgResponse.epgs.isEmpty()) {
                                postFinish()
                                return@onSuccess
                            }

                            // Reported again at 45, this time with the time Failsafe has spent so
                            // far as the duration.
                            deliverProgress(45, ctx.elapsedTime.toMillis())

                            // Only a successful write moves last_epg_update_key forward, so a
                            // failed write makes the next run ask for the same changes.
                            DBManager.getInstance(applicationContext).updateEPGs(mapEpgModel(epgResponse.epgs)) { isSuccess ->
                                if (isSuccess) {
                                    // Stores the largest changets seen rather than the current
                                    // time, so the next skip check compares like with like.
                                    SharedPreferencesHelper.getAppPrefs()
                                            .edit()
                                            .putLong("last_epg_update_key", biggestValueAllChannel)
                                            .apply()
                                    postFinish()
                                } else {
                                    onError(channels.keys)
                                }
                            }
                        } else {
                            // A null body is handled like a failed write, through the coverage
                            // check in onError.
                            onError(channels.keys)
                        }
                    }
                    .onFailure { error ->
                        onError(channels.keys, error)
                    }
                    .getAsync { execution: AsyncExecution ->
                        MHApi.getInstance().getEpgChanges(
                                lastUpdate,
                                isTempChanges = false,
                                callback = object : FailsafeWrapperCallback<EPGResponseNew>(execution) {
                                    override fun success(epgResponse: EPGResponseNew?) {
                                        complete(epgResponse)
                                    }

                                    override fun failure(call: Call<EPGResponseNew>?, throwable: Throwable?) {
                                        // A bad request is not retried and fails at once, skipping
                                        // the six-hour coverage check in onError.
                                        if (throwable is BadRequestException) {
                                            postFailure(throwable)
                                        } else {
                                            // Hands the error back to Failsafe, which repeats the
                                            // request only for IOException and only within the 60
                                            // s limit.
                                            retry(throwable)
                                        }
                                    }
                                })
                    }
        })
    }

    /**
     * Folds from lastUpdate, so the result is never below it: lastUpdate 100 with changets 90, 150
     * and 120 gives 150, and an empty list gives 100.
     */
    internal fun findBiggestChanget(channels: List<Channel>, lastUpdate: Long): Long {
        return channels.fold(lastUpdate, { biggest, current ->
            if (current.changets > biggest) {
                current.changets
            } else {
                biggest
            }
        })
    }

    /**
     * Both failure and a null data field become an empty map, so callers cannot tell a failed load
     * from no channels.
     */
    private fun getChannels(onLoaded: ((Map<String, Channel>) -> Unit)) {
        MHApi.getInstance().getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
            override fun success(channelsResponse: ChannelsResponse?) {
                onLoaded(channelsResponse?.data ?: emptyMap())
            }

            override fun failure(call: Call<ChannelsResponse>?, throwable: Throwable?) {
                onLoaded(emptyMap())
            }
        }, false)
    }

    /**
     * Asks the DB when the given channels run out of future EPG. For example, currentTime 1000 and
     * endTime 30000 give 29000 s, which is above 21600 (six hours), so it finishes; an empty
     * channel set always fails.
     */
    internal fun onError(channelIds: Set<String>, throwable: Throwable? = null) {
        val currentTime = ServerTimeHelper.getCurrentTimeInSeconds()

            DBManager.getInstance(applicationContext)
                    .getFirstTimeWithoutFutureEpgs(channelIds.toList(), currentTime) { endTime ->
                // Existing EPG data covering more than six hours ahead is treated as good enough
                if (channelIds.isNotEmpty() && (endTime - currentTime) > 21600) {
                    postFinish()
                } else {
                    postFailure(throwable)
                }
            }
    }

    internal fun postFinish() {
        if (mPostEvents) {
            EventBus.getDefault().post(DbUpdateFinishedEvent())
        }
        // Stamped on every finish, including the skip and empty-list paths where nothing was
        // written.
        UpdateDbManager.lastUpdate = ServerTimeHelper.getCurrentTimeInSeconds()
        stopSelf()
    }

    internal fun postFailure(throwable: Throwable?) {
        // A null throwable is replaced by a generic exception built from a string resource.
        val exception =
                throwable ?: Exception(getString(R.string.epg_load_fail))
        if (mPostEvents) {
            EventBus.getDefault().post(DbUpdateFailedEvent(exception))
        }
        AnalyticsManager.trackHandledException(Exception(exception))

        stopSelf()
    }

    /**
     * The duration values passed here are in milliseconds, for example 7000, or the elapsed time
     * from toMillis.
     */
    internal fun deliverProgress(progress: Int, duration: Long) {
        if (mPostEvents) {
            EventBus.getDefault().post(
                    DbUpdateProgressEvent(progress, duration)
            )
        }
    }
}
