package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog

import retrofit2.Call

/**
 * Card 13: asks for confirmation through the restore dialog, then puts every channel back to its
 * default settings (visible, its own lock and tracks) and saves them on the server.
 */
class RestoreSettingsView : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_restore_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shown once; a recreated fragment finds the dialog already restored by the manager.
        if (savedInstanceState == null) {
            showRestoreDialog()
        }
    }

    private fun showRestoreDialog() {
        val activity = activity ?: return
        val dialog = CustomDialog()
        val arguments = Bundle()
        arguments.putBoolean("Restore dialog", true)
        dialog.arguments = arguments
        dialog.positiveClickListener = {
            restoreDefaultSettings()
            Toast.makeText(activity, R.string.settings_restore_done, Toast.LENGTH_SHORT).show()
            close(it)
        }
        dialog.negativeClickListener = {
            close(it)
        }
        dialog.show(activity.fragmentManager, RESTORE_DIALOG_TAG)
    }

    private fun close(dialog: CustomDialog) {
        // The screen is closed here, so the dialog must not send its own back key.
        dialog.dismissOnDenyOrLogout = true
        dialog.dismiss()
        activity?.finish()
    }

    /**
     * The channel list from the server carries each channel's own defaults: its lock (channels
     * locked by the provider stay locked) and its audio, subtitles and resolution.
     */
    private fun restoreDefaultSettings() {
        MHApi.getInstance().getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
            override fun success(response: ChannelsResponse?) {
                val defaults = response?.data ?: return
                ChannelController.getChannelsList()?.forEach { channel ->
                    val default = defaults[channel.id] ?: return@forEach
                    channel.isVisible = true
                    channel.setLocked(default.isLocked)
                    channel.setAudio(default.audio)
                    channel.setSubtitles(default.subtitles)
                    channel.setResolution(default.channelResolution)
                    channel.setAudioIsChangedByUser(false)
                    channel.setAreSubtitlesChangedByUser(false)
                    channel.setVideoIsChangedByUser(false)
                }
                SettingsHelper.saveSettingsOnServer()
            }

            override fun failure(call: Call<ChannelsResponse>?, t: Throwable?) {}
        }, false)
    }

    companion object {
        private const val RESTORE_DIALOG_TAG = "restore_settings_dialog"
    }
}
