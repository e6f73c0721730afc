/*
 * Shows the settings entries as a fixed three-column grid inside a leanback browse fragment. Each
 * card comes from the static CARDS list and opens GlobalSettingsActivity with its id. The fragment
 * reports to the browse host through one MainFragmentAdapter and announces that its view and data
 * are ready once the view exists. The divider flag is kept in a field so it survives view
 * recreation. It is applied both when it is set and when the view is inflated.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment

/**
 * Settings page of the main menu: one card per settings screen. A click opens
 * GlobalSettingsActivity with the card's id in "card_id".
 */
class SettingsRowFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider, DividerFragment {

    /**
     * One adapter for the fragment's whole life, so the browse fragment's host stays attached to
     * the instance this fragment reports to.
     */
    private val settingsFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)

    private var dividerVisibility = false

    /**
     * Always returns the same adapter instance that onViewCreated notifies through.
     */
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return settingsFragmentAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.settings_row_fragment, container, false)
        val grid = rootView.findViewById<VerticalGridView>(R.id.settings_cards_grid)
        grid.setNumColumns(COLUMNS)
        grid.adapter = SettingsCardsAdapter()
        // Reapplies the stored flag, because setDividerVisibility may have run while no view
        // existed.
        DividerFragment.setBackground(dividerVisibility, rootView, context)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // fragmentHost stays null until the browse fragment attaches this adapter, and then both
        // notifications are skipped. The cards are static, so data is ready as soon as the view
        // is.
        settingsFragmentAdapter.fragmentHost?.notifyViewCreated(settingsFragmentAdapter)
        settingsFragmentAdapter.fragmentHost?.notifyDataReady(settingsFragmentAdapter)
    }

    override fun setDividerVisibility(visible: Boolean) {
        dividerVisibility = visible
        // The stored value is applied again in onCreateView.
        DividerFragment.setBackground(dividerVisibility, view, context)
    }

    /**
     * A detached fragment has no context, so nothing is started.
     */
    private fun openSettings(cardId: Int) {
        val context = context ?: return
        val intent = Intent(context, GlobalSettingsActivity::class.java)
        intent.putExtra("card_id", cardId)
        startActivity(intent)
    }

    /**
     * titleId is a string resource, iconId a drawable resource, cardId the value passed as
     * "card_id".
     */
    private class SettingsCard(val cardId: Int, val titleId: Int, val iconId: Int)

    private inner class SettingsCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.settings_card_icon)
        val title: TextView = view.findViewById(R.id.settings_card_title)
    }

    private inner class SettingsCardsAdapter : RecyclerView.Adapter<SettingsCardViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsCardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_row_card, parent, false)
            val holder = SettingsCardViewHolder(view)
            // The listener is set once per holder and reads adapterPosition at click time, so it
            // follows whichever card the holder is bound to. It is NO_POSITION when the holder is
            // not bound, and the click is then dropped.
            view.setOnClickListener {
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // Example: clicking the third card gives position 2, and CARDS[2].cardId is 7.
                    openSettings(CARDS[position].cardId)
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: SettingsCardViewHolder, position: Int) {
            // Adapter positions are CARDS indices directly, and getItemCount is CARDS.size, so the
            // index is always in range.
            val card = CARDS[position]
            holder.title.setText(card.titleId)
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, card.iconId))
        }

        override fun getItemCount(): Int = CARDS.size
    }

    companion object {
        /**
         * Nine cards in three columns give three rows.
         */
        private const val COLUMNS = 3

        // card_id values as GlobalSettingsActivity reads them
        private val CARDS = listOf(
            SettingsCard(5, R.string.settings_card_change_pin, R.drawable.ic_password_focus),
            SettingsCard(6, R.string.settings_card_default_audio, R.drawable.ic_audio_big),
            SettingsCard(7, R.string.settings_card_default_resolution, R.drawable.ic_display_big),
            SettingsCard(8, R.string.settings_card_default_subtitles, R.drawable.ic_sub_big),
            SettingsCard(9, R.string.settings_card_lock_options, R.drawable.settings_lock_options),
            SettingsCard(10, R.string.settings_card_channel_visibility, R.drawable.settings_visibility),
            SettingsCard(11, R.string.settings_card_change_password, R.drawable.settings_password),
            SettingsCard(12, R.string.settings_card_clock, R.drawable.clock_setting),
            SettingsCard(13, R.string.settings_card_restore, R.drawable.settings_restore)
        )
    }
}
