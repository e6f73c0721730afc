/*
 * Shows one global settings screen, chosen by the integer card_id extra. Some IDs add a custom
 * view to the container, others replace the container with a fragment, and 6 to 8 fetch an option
 * list from the server before showing a guided chooser. For the chooser path, the current value
 * from ChannelController's default settings is passed along so the matching entry starts checked.
 * A pick writes the new value back into those same settings, posts DefaultSettingsChangedEvent,
 * saves the settings to the server and closes the activity.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.leanback.app.GuidedStepSupportFragment

import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment
import com.brivofen.android.ottplayer.leanback.Item
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

class GlobalSettingsActivity : LeanbackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace covers only the synchronous setup; chooser lists arrive later in callbacks and
        // fall outside it.
        val trace = FirebasePerformance.startTrace("Global Settings")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_settings)
        // A missing extra gives 0, which falls into the empty else branch and leaves the container
        // blank.
        val settingsOptionId = intent.getIntExtra("card_id", 0)
        when (settingsOptionId) {
            5 -> {
                // Keeps the soft keyboard hidden when the window opens for the PIN view.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                loadCustomView(CustomChangePinView(this))
            }
            6, 7, 8 -> startGlobalSettingsChooser(settingsOptionId)
            9 -> replaceFragment(SettingsUnlockOptionsView())
            10 -> loadCustomView(VisibilityGridView(this))
            11 -> loadCustomView(ChangeUserPasswordView(this))
            12 -> replaceFragment(TimeViewSettingsChooser())
            13 -> replaceFragment(RestoreSettingsView())
            else -> {}

        }
        trace.stop()
    }

    /**
     * Adds the view to the container without removing any child already in it.
     */
    private fun loadCustomView(customView: View) {
        findViewById<FrameLayout>(R.id.global_settings_container).addView(customView)
    }

    private fun replaceFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(com.brivofen.android.ottplayer.elemental.R.id.global_settings_container, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Maps 6, 7 and 8 to the audio, video and subtitles values of the shared default settings
     * object, passed along as the currently checked name.
     */
    private fun startGlobalSettingsChooser(settingsOptionId: Int) {
        val defaultSettings = ChannelController.getDefaultSettings()
        when (settingsOptionId) {
            6 -> openAudio(defaultSettings.audio)
            7 -> openResolution(defaultSettings.video)
            8 -> openSubs(defaultSettings.subtitles)
            else -> {}
        }
    }

    /**
     * All three loaders leave failure empty, so a failed request shows no chooser and leaves the
     * container blank.
     */
    private fun openResolution(checkedItemName: String) {
        MHApi.getInstance().getDefaultVideoList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse) {
                openGuidedFragment(2, getResolutionList(response, checkedItemName))
            }

            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {}
        })
    }

    private fun openAudio(checkedItemName: String) {
        MHApi.getInstance().getDefaultAudioList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse) {
                openGuidedFragment(1, getTextItemsList(response, checkedItemName, 1))
            }

            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {}
        })
    }

    private fun openSubs(checkedItemName: String) {
        MHApi.getInstance().getDefaultSubsList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse) {
                openGuidedFragment(3, getTextItemsList(response, checkedItemName, 3))
            }

            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {}
        })
    }

    /**
     * Builds chooser items from the server strings. "zxx" entries are skipped, and "und" is shown
     * under a localized label: the default label when itemConstant is 1, the off label otherwise.
     * When the current value is either marker, the "und" entry is checked instead of an exact
     * match. Example: current "zxx" with data [und, zxx, en] gives two items, the localized one
     * checked and "en" unchecked.
     */
    private fun getTextItemsList(response: GlobalSettingsListResponse, checkedItemName: String?, itemConstant: Int): ArrayList<Item> {
        val list = ArrayList<Item>()
        var defaultNameString: Int
        if (itemConstant == 1)
            defaultNameString = R.string.track_selection_default
        else
            defaultNameString = R.string.track_selection_off
        if (response.data != null) {
            for (itemString in response.data!!) {
                var checkedItem = itemString == checkedItemName
                if (checkedItemName == "und" || checkedItemName == "zxx") {
                    checkedItem = itemString == "zxx" || itemString == "und"
                }
                val item = when (itemString) {
                    "zxx" -> continue
                    "und" -> {
                        Item(resources.getString(defaultNameString), checkedItem, -1, -1)
                    }
                    else -> {
                        Item(itemString, checkedItem, -4, -4)
                    }
                }
                list.add(item)
            }
        }
        return list
    }


    /**
     * "auto" is shown under a localized label and is checked when the current value is auto, zxx
     * or und. Any other entry is checked only on an exact match. Example: current "zxx" with
     * [auto, 720p] checks only the auto entry.
     */
    private fun getResolutionList(response: GlobalSettingsListResponse, checkedItemName: String): ArrayList<Item> {
        val list = ArrayList<Item>()
        var serverDefault = false
        if (checkedItemName == "auto" || checkedItemName == "zxx" || checkedItemName == "und") {
            serverDefault = true
        }
        if (response.data != null) {
            for (itemString in response.data!!) {
                val checked = itemString == checkedItemName
                val item = when (itemString) {
                    "auto" -> {
                        Item(resources.getString(R.string.track_selection_auto), serverDefault, -2, -2)
                    }
                    else -> {
                        Item(itemString, checked, -4, -4)
                    }
                }
                list.add(item)
            }
        }
        return list
    }

    /**
     * typeConstant is stored on the fragment and read back on click to decide which setting
     * changes. Each localized default, auto or off label is mapped back to "zxx" before saving,
     * which the list builders above treat as the checked default entry the next time they run.
     */
    private fun openGuidedFragment(typeConstant: Int, items: ArrayList<Item>) {
        val fragment = ChannelSettingsChooserFragment()
        fragment.type = typeConstant
        fragment.setiGuidedActionsClicked(object : ChannelSettingsChooserFragment.IGuidedActionsClicked {
            override fun onGuidedActionClicked(item: Item) {
                when (fragment.type) {
                    1 -> {
                        val selectedItem = if (item.name != resources.getString(R.string.track_selection_default)) {
                            item.name
                        } else {
                            "zxx"
                        }
                        ChannelController.getDefaultSettings().audio = selectedItem
                    }
                    2 -> {
                        val selectedItem = if (item.name != resources.getString(R.string.track_selection_auto)) {
                            item.name
                        } else {
                            "zxx"
                        }
                        ChannelController.getDefaultSettings().video = selectedItem
                    }
                    3 -> {
                        val selectedItem = if (item.name != resources.getString(R.string.track_selection_off)) {
                            item.name
                        } else {
                            "zxx"
                        }
                        ChannelController.getDefaultSettings().subtitles = selectedItem
                    }
                }
                // The event is posted first, then the save, which sends the shared settings object
                // already updated above, and finally the activity finishes.
                EventBus.getDefault().post(DefaultSettingsChangedEvent())
                MHApi.getInstance().saveGlobalSettings(ChannelController.getDefaultSettings())
                finish()
            }
        })

        val bundle = Bundle()
        // The items reach the fragment through the "list" argument, so Item must be Parcelable;
        // addAsRoot puts the chooser in the same container the other screens use.
        bundle.putParcelableArrayList("list", items)
        fragment.arguments = bundle
        GuidedStepSupportFragment.addAsRoot(this, fragment, com.brivofen.android.ottplayer.elemental.R.id.global_settings_container)
    }

}
