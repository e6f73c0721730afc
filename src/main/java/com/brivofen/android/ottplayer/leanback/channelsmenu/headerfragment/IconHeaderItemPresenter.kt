package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.CategoriesUtil

/** Presents header items which have an icon and a label*/
open class IconHeaderItemPresenter (private val showIcons: Boolean = true, private val hasParentFocus: Boolean = true, private val selectedCategory: String = "") : RowHeaderPresenter()
{
    /**
     * These hold the last-created row's views for the header transitions. They are reassigned on
     * every onCreateViewHolder and nulled by onFragmentDestroy, so every tint call on them uses
     * safe calls.
     */
    private var iconView: ImageView? = null
    private var headerLabel: TextView? = null
    /**
     * This is the last value passed to onFocusChange, and it picks the colors during header
     * transitions.
     */
    private var isFocused: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder
    {
        //Set up the main view of the icon header item
        val inflater = LayoutInflater.from(parent.context)
        // The row is inflated without a parent, so the root's layout params are not applied. It is
        // made focusable so the listener below gets focus changes.
        val rowRootView = inflater.inflate(R.layout.icon_header_item, null)
        rowRootView.isFocusable = true

        //Attach a listener to monitor for changes in its focus
        rowRootView.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                this@IconHeaderItemPresenter.onFocusChange(view!!, hasFocus)
            }
        }

        //Initialize the view components
        iconView = rowRootView.findViewById(R.id.headerIcon)
        headerLabel = rowRootView.findViewById(R.id.headerLabel)

        //Adjust icon color values according to the icon availability
        val fadeOutColorValue = ContextCompat.getColor(rowRootView.context, if (hasParentFocus) R.color.menu_icon_inactive else R.color.menu_icon_fade_out)
        iconView?.imageTintList = ColorStateList.valueOf(fadeOutColorValue)
        headerLabel?.setTextColor(fadeOutColorValue)
        return ViewHolder(rowRootView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?)
    {
        //Set up the header row views
        val row = item as PageRow
        // Any other item type throws ClassCastException. A null drawable id from CategoriesUtil
        // hides the icon in updateUI.
        val headerItem = row.headerItem as CategoriesHeaderItem
        val drawableId = CategoriesUtil.getChannelsCategoriesDrawable(headerItem.imageId)
        val labelString = headerItem.name

        updateUI(viewHolder, drawableId, labelString, headerItem.topOffset)

        //Highlight the selected category's icon and label
        indicateSelection(headerItem.imageId, viewHolder)
    }

    protected fun indicateSelection(imageId: String, viewHolder: Presenter.ViewHolder){
        // This only applies when the parent lacks focus, so the selected category keeps the
        // inactive color instead of fading out.
        if(!hasParentFocus && selectedCategory == imageId){
            val rowRootView = viewHolder.view
            val context = rowRootView.context
            val deSelectedCategoryImageColor = ContextCompat.getColor(context, R.color.menu_icon_inactive)
            rowRootView.findViewById<ImageView>(R.id.headerIcon)?.imageTintList = ColorStateList.valueOf(deSelectedCategoryImageColor)
            rowRootView.findViewById<TextView>(R.id.headerLabel)?.setTextColor(deSelectedCategoryImageColor)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder){
        // The text and icon are cleared so a recycled view shows nothing stale before its next
        // bind.
        viewHolder.view.findViewById<TextView>(R.id.headerLabel)?.text = ""
        viewHolder.view.findViewById<ImageView>(R.id.headerIcon)?.setImageDrawable(null)
    }

    /**
     * This is left empty so the base select-level handling does nothing. Colors come from focus
     * and header transitions instead.
     */
    override fun onSelectLevelChanged(holder: ViewHolder) {}

    /** Open to accept override from implementation classes*/
    protected open fun updateUI(viewHolder: Presenter.ViewHolder, imageId: Int?, name: String, topOffset: Int){
        val rowRootView = viewHolder.view
        // topOffset only sets top padding, and the other sides are forced to 0.
        rowRootView.setPadding(0, topOffset, 0, 0)
        val iconView = rowRootView.findViewById<ImageView>(R.id.headerIcon)

        // With icons turned off the icon stays INVISIBLE and keeps its space, so labels line up. A
        // missing drawable uses GONE, and the label moves into that space.
        if (!showIcons)
            iconView?.visibility = View.INVISIBLE
        else {
            //Hide icon if none, else show it
            if (imageId != null) {
                iconView?.visibility = View.VISIBLE
                iconView?.setImageDrawable(ContextCompat.getDrawable(rowRootView.context, imageId))
            } else
                iconView?.visibility = View.GONE
        }

        //Update header's label
        val headerLabel = rowRootView.findViewById<TextView>(R.id.headerLabel)
        // The label is looked up on the bound row's view, and !! throws if the layout has no
        // headerLabel.
        headerLabel!!.text = name
        headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowRootView.resources.getDimension(R.dimen.header_item_text_size))
    }

    /**
     * Focused rows get a white label and a main_app_color icon, and unfocused rows get
     * menu_icon_inactive for both.
     */
    private fun onFocusChange(view: View, hasFocus: Boolean) {
        isFocused = hasFocus
        val iconView = view.findViewById<ImageView>(R.id.headerIcon)
        val headerLabel = view.findViewById<TextView>(R.id.headerLabel)

        //Adjust the label's color
        val titleTextColor = if (hasFocus) { ContextCompat.getColor(view.context, R.color.white) } else { ContextCompat.getColor(view.context, R.color.menu_icon_inactive) }
        headerLabel?.setTextColor(titleTextColor)

        //Adjust the icon's color
        val iconColor = if (hasFocus) {
            ContextCompat.getColor(view.context, R.color.main_app_color)
        } else
            ContextCompat.getColor(view.context, R.color.menu_icon_inactive)
        iconView?.imageTintList = ColorStateList.valueOf(iconColor)
    }

    /**
     * While headers are shown, the focused row gets menu_icon_inactive and other rows fade out.
     * Nothing happens after the icon view is cleared.
     */
    private fun applyInactiveIcons()
    {
        if(iconView?.context != null) {
            //Choose color value based on focus state value
            val context = iconView!!.context
            val colorValue: Int = if(isFocused) ContextCompat.getColor(context, R.color.menu_icon_inactive) else ContextCompat.getColor(context, R.color.menu_icon_fade_out)

            iconView?.imageTintList = ColorStateList.valueOf(colorValue)
            headerLabel?.setTextColor(colorValue)
        }
    }

    /**
     * These are the same colors as onFocusChange, applied again from the stored focus state.
     */
    private fun applyActiveIcons()
    {
        val icon = iconView ?: return

        //Adjust the icon's color
        val iconColor = if(isFocused) {
            ContextCompat.getColor(icon.context, R.color.main_app_color)
        } else {
            ContextCompat.getColor(icon.context, R.color.menu_icon_inactive)
        }
        iconView?.imageTintList = ColorStateList.valueOf(iconColor)

        //Adjust the label's color
        val titleTextColor = if (isFocused) { ContextCompat.getColor(icon.context, R.color.white) } else { ContextCompat.getColor(icon.context, R.color.menu_icon_inactive) }
        headerLabel?.setTextColor(titleTextColor)
    }

    /**Handles when the headers are transitioning in or out of the screen*/
    fun onMainMenuHeadersTransition(start: Boolean, withHeaders: Boolean)
    {
        //Only react at the start of the headers transition
        if (start) {
            if (withHeaders) {
                applyInactiveIcons()
            }
            else{
                applyActiveIcons()
            }
        }
    }

    /**Deletes all references to the views stored in this class*/
    fun onFragmentDestroy(){
        // This drops view references so the presenter does not keep views of the destroyed
        // fragment.
        iconView = null
        headerLabel = null
    }
}
