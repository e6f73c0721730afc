/*
 * Builds a Leanback guided-step screen for clock settings. Actions 1 and 2 share check set 3 and
 * choose between a clock that is always shown and one shown with the menu. Action 9 opens one
 * radio sub-action per available time zone ID, leaving out Etc/GMT ones, each labelled with its
 * current GMT offset. Clicking action 1 or 2 writes ChannelController.isClockAlwaysOn and posts a
 * HandleClockEvent on the default EventBus, and any click that reaches onGuidedActionClicked then
 * saves settings on the server. Picking a sub-action copies its ID into action 9's description and
 * stores it in app preferences under current_timezone.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.elemental.R
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.TimeUtil

import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus

class TimeViewSettingsChooser: GuidedStepSupportFragment() {
    /**
     * Read once when the fragment is created. If it is null, neither clock item starts checked,
     * because the first defaults to false and the second to !true.
     */
    private var isClockAlwaysOn = ChannelController.isClockAlwaysOn

    override fun onCreateGuidanceStylist(): GuidanceStylist? {
        return TimeViewSettingsGuidanceStylist()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class inflates the layout first, and only after that can the guidance icon and
        // heading be set.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.apply {
            (findViewById<TextView>(R.id.subtitle_title)).also {
                (findViewById<ImageView>(R.id.subtitle_image)).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        com.brivofen.android.ottplayer.R.drawable.clock_setting
                    )
                )
                it.text =getString(com.brivofen.android.ottplayer.R.string.clock)
            }
        }
        return view
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Removing the prefix turns a value such as Etc/GMT+3 into GMT+3. That string becomes
        // action 9's description, and a sub-action title must equal it to start checked.
        val gmtOffset = TimeUtil.getCurrentTimeZone().removePrefix("Etc/")
        val options = createTimeZoneOptions(gmtOffset)
        actions.add(GuidedAction.Builder(activity)
            .title(getString(com.brivofen.android.ottplayer.R.string.settings_clock_always))
            .id(1)
            .focusable(true)
            .checkSetId(3)
            .also {
                val clockAlwaysOn = isClockAlwaysOn ?: false
                it.checked(clockAlwaysOn)
            }
            .build())
        actions.add(GuidedAction.Builder(activity)
            .title(getString(com.brivofen.android.ottplayer.R.string.settings_clock_menu))
            .id(2)
            .focusable(true)
            .checkSetId(3)
            .also {
                val clockAlwaysOn = isClockAlwaysOn ?: true
                it.checked(!clockAlwaysOn)
            }
            .build())
        actions.add(GuidedAction.Builder(activity)
            .id(9)
            .title(getString(com.brivofen.android.ottplayer.R.string.settings_clock_timezone))
            .description(gmtOffset)
            .subActions(options)
            .focusable(true)
            .build())
    }

    private fun createTimeZoneOptions(currentTimeZone: String): List<GuidedAction> {
        val options = mutableListOf<GuidedAction>()

        val ids = TimeZone.getAvailableIDs()
        // ignoreCase makes this drop Etc/GMT zones whatever their letter case.
        val filteredIds = ids.filter { !it.startsWith("etc/gmt", true) }
        filteredIds.forEach {
            // The offset is taken at this moment, so any daylight saving time in effect is
            // included.
            val offset = TimeZone.getTimeZone(it).getOffset(Date().time).toLong()
            // toHours truncates toward zero, so -19800000 ms gives -5 hours, and abs(-330 + 300)
            // gives 30 minutes, shown as GMT-5:30.
            val hours = TimeUnit.MILLISECONDS.toHours(offset)
            // minutes past the full hour, always shown without sign
            val minutes = abs(TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(hours))

            // No plus sign is added for negative hours because %d already prints the minus.
            val format = if (hours >= 0) "GMT+%d:%02d" else "GMT%d:%02d"
            val offsetString = String.format(format, hours, minutes)

            // Check set 5 makes the zone list a radio group separate from the clock pair.
            options += GuidedAction.Builder(activity)
                .title(it)
                .description(offsetString)
                .checked(it == currentTimeZone)
                .checkSetId(5)
                .build()
        }

        return options
    }

    /**
     * Ids 1 and 2 set the flag and post events 3 and 0. Other ids change nothing, but the trailing
     * also still saves to the server.
     */
    override fun onGuidedActionClicked(action: GuidedAction?) = if(action?.id == 1L){
        ChannelController.isClockAlwaysOn = true
        EventBus.getDefault().post(HandleClockEvent(3))
    }else if(action?.id == 2L){
        ChannelController.isClockAlwaysOn = false
        EventBus.getDefault().post(HandleClockEvent(0))
    }else{

    }.also { SettingsHelper.saveSettingsOnServer() }

    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        val selectedOption = action?.title
        val timeZoneAction = findActionById(9L)
        // The sub-action title is the zone ID, so it replaces action 9's description, and
        // notifyActionChanged redraws that row.
        timeZoneAction.description = selectedOption
        notifyActionChanged(findActionPositionById(9L))
        SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", selectedOption.toString()).apply()
        return super.onSubGuidedActionClicked(action)
    }

    override fun onProvideTheme(): Int {
        return com.brivofen.android.ottplayer.R.style.Theme_Leanback_GuidedStep_Custom
    }

}
