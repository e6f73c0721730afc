/*
 * Shows a leanback guided-step screen where the user picks one audio track, video resolution or
 * subtitle track. The caller passes the Item list under the "list" argument, sets type and
 * registers a click listener. onCreate reads the list before super.onCreate, which builds the
 * actions. onCreateActions turns each Item into a radio-style action in list order and records the
 * checked one, and onResume moves focus to it. A click hands the Item at the same position to the
 * listener and pops the fragment off the back stack.
 */
package com.brivofen.android.ottplayer.leanback

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.brivofen.android.ottplayer.elemental.R

class ChannelSettingsChooserFragment  : GuidedStepSupportFragment() {

    interface IGuidedActionsClicked {
        fun onGuidedActionClicked(item: Item)
    }

    /**
     * Index of the checked Item, or NO_ITEM_SELECTED (-1) when none is checked. Set by
     * onCreateActions.
     */
    private var selectedIndex = 0

    private var iGuidedActionsClicked: IGuidedActionsClicked? = null

    private var list: ArrayList<Item>? = ArrayList()
    /**
     * Chooses the header text, the icon and how titles are formatted: 1 audio, 2 resolution, 3
     * subtitles. It must be set before the view and actions are created, and any other value gets
     * the audio header.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, which calls onCreateActions. With no arguments, list
        // becomes null and no actions are shown.
        list = arguments?.getParcelableArrayList<Item>("list")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.let { view ->
            val title = view.findViewById<TextView>(R.id.subtitle_title)
            val image = view.findViewById<ImageView>(R.id.subtitle_image)
            // 1: audio, 2: video resolution, 3: subtitles
            val drawable: Drawable? = when(type) {
                1 -> {
                    title.setText(com.brivofen.android.ottplayer.R.string.choose_audio)
                    activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_audio_big)
                }
                2 -> {
                    title.setText(com.brivofen.android.ottplayer.R.string.choose_resolution)
                    activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_display_big)
                }
                3 -> {
                    title.setText(com.brivofen.android.ottplayer.R.string.choose_subtitles)
                    activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_sub_big)
                }
                else -> {
                    title.setText(com.brivofen.android.ottplayer.R.string.choose_audio)
                    activity?.getDrawable(com.brivofen.android.ottplayer.R.drawable.ic_audio_big)
                }
            }
            image.setImageDrawable(drawable)

            return view
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Example: for items off, en, de with de checked, selectedIndex is 2, so focus starts on
        // the third action. With none checked, focus starts on the first.
        setSelectedActionPosition(if (selectedIndex == NO_ITEM_SELECTED) 0 else selectedIndex)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        selectedIndex = NO_ITEM_SELECTED
        list?.let { list ->
            for (i in list.indices) {
                // If several Items are checked, the last one wins.
                if (list[i].isChecked)
                    selectedIndex = i
                // The localized off and auto entries keep their raw name. Every other name is
                // formatted for display according to type.
                val title = when(type) {
                    1, 3 -> {
                        if (list[i].name != resources.getString(com.brivofen.android.ottplayer.R.string.track_selection_off))
                            LanguageFormatterUtil.formatLanguage(list[i].name)
                        else
                            list[i].name
                    }
                    2 -> {
                        if (list[i].name != resources.getString(com.brivofen.android.ottplayer.R.string.track_selection_auto))
                            TrackSettingsUtil.getHeightStringFromResolution(
                                    list[i].name,
                                    resources.getString(com.brivofen.android.ottplayer.R.string.auto),
                                    true
                            )
                        else
                            list[i].name
                    }
                    else -> LanguageFormatterUtil.formatLanguage(list[i].name)
                }
                addCheckedAction(actions, title, list[i].isChecked)
            }
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // Relies on actions being added in list order, so selectedActionPosition indexes the
        // matching Item. Without a listener, a click only closes the screen.
        iGuidedActionsClicked?.let { iGuidedActionsClicked ->
            list?.let { list ->
                iGuidedActionsClicked.onGuidedActionClicked(list[selectedActionPosition])
            }
        }
        fragmentManager?.let {
            it.popBackStack()
        }
    }

    private fun addCheckedAction(actions: MutableList<GuidedAction>, title: String, checked: Boolean) {
        // All actions share check set 10, so leanback treats them as one radio group and checking
        // one unchecks the others.
        val action = GuidedAction.Builder(activity).title(title)
                .checkSetId(10)
                .checked(checked)
                .build()
        actions.add(action)
    }

    fun setiGuidedActionsClicked(iGuidedActionsClicked: IGuidedActionsClicked) {
        this.iGuidedActionsClicked = iGuidedActionsClicked
    }

    companion object {
        val NO_ITEM_SELECTED = -1
    }

    override fun onProvideTheme(): Int {
        return com.brivofen.android.ottplayer.R.style.Theme_Leanback_GuidedStep_Custom
    }

}
