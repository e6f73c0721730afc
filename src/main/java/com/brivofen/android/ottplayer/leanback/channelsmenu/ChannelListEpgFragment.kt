/*
 * Shows a channel's programme guide as leanback rows: one row for current and upcoming programmes,
 * then one row per earlier day, newest day first. loadData asks the database for the channel's
 * programmes, and the callback groups them by day on a background AsyncTask. onPostExecute then
 * passes the map to createRows, which builds each row through createSingleRow and the inherited
 * createRow. The view built in onCreateView holds a hidden EpgInfoTitleView header that becomes
 * visible when row 1 is created. selectedChannelId must be set before loadData, and onStop cancels
 * a running load.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.leanback.categories.selectedEpgListenerData
import com.brivofen.android.ottplayer.utils.TimeUtil
import java.text.DateFormat

class ChannelListEpgFragment : AbstractEpgRowFragment()
{
    /**
     * Read only by loadData, so it has to be assigned before that call.
     */
    var selectedChannelId: String = ""
    /**
     * Kept from onCreateView so onDetach can empty the same container.
     */
    private var containerRoot: ViewGroup? = null
    /**
     * Assigned only inside the database callback, so it stays uninitialized until a load has
     * started; onStop checks for that.
     */
    private lateinit var loadDataAsyncTask: AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>

    private fun onLoadFromDBFinished(selectedChannelId: String)
    {
        val dbManager = DBManager.getInstance(requireContext()) as IDBManager
        // The callback receives the raw database rows as it, and the grouping is then moved off
        // the calling thread in an AsyncTask.
        dbManager.getSortedEpgsDesc(selectedChannelId,
                ServerTimeHelper.getCurrentTimeInSeconds()) {
            loadDataAsyncTask = object : AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>()
            {
                override fun doInBackground(vararg params: String?): HashMap<Long, ArrayList<EPG>>
                {
                    val refreshData = mapEpgDbModel(it)
                    val result = HashMap<Long, ArrayList<EPG>>()
                    val dateFormat = DateFormat.getInstance()

                    for (epg in refreshData)
                    {
                        // Stops grouping early once onStop has cancelled the task; onPostExecute
                        // then ignores the partial map.
                        if (isCancelled)
                            break

                        // stop is in seconds and is scaled to milliseconds. A programme whose end
                        // is still ahead, e.g. stop 1000 against a current time of 900000 ms, goes
                        // under key 0.
                        if (ServerTimeHelper.getCurrentTime(dateFormat) < epg.stop * 1000) //current and upcoming
                        {
                            result.run {
                                if (!containsKey(0))
                                    put(0, ArrayList())
                                get(0)?.add(epg)
                            }
                        }
                        else //past epgs, grouped by day
                        {
                            // Whole days since the epoch in UTC: start 200000 gives day 2, which
                            // becomes 172800000 ms when multiplied by DAY_IN_MILLIS for labels.
                            val dayTime = epg.start / 86400
                            val today = TimeUtil.getDayDateMonth(
                                    context!!, dayTime * DateUtils.DAY_IN_MILLIS)!!
                            val epgTime = FormatterHelper.getDayMonthFormat(epg.start * 1000)

                            result.run {
                                if (!containsKey(dayTime))
                                    put(dayTime, ArrayList())
                                if (isNotEmpty())
                                {
                                    // If the day label does not contain the programme's own
                                    // day-month text, the programme is added to the next day's
                                    // list instead. When that key does not exist yet, get returns
                                    // null and the programme is not added.
                                    if (today.contains(epgTime, ignoreCase = true))
                                    {
                                        get(dayTime)?.add(epg)
                                    }
                                    else
                                    {
                                        get(dayTime + 1)?.add(epg)
                                    }
                                }
                                else
                                {
                                    get(dayTime)?.add(epg)
                                }
                            }
                        }
                    }

                    return result
                }

                @SuppressLint("SetTextI18n")
                override fun onPostExecute(result: HashMap<Long, ArrayList<EPG>>)
                {
                    if (isCancelled)
                        return

                    val currentTime = System.currentTimeMillis()
                    // The label carries the future-epg string, which makes createSingleRow sort
                    // this row by ascending start time.
                    val label = "${getString(R.string.today)}, ${FormatterHelper.getDayMonthFormat(currentTime)} (${getString(R.string.fututre_epg).toLowerCase()})"

                    createRows(label, result)
                    // Focuses the current and upcoming row.
                    setSelectedPosition(0, false)
                }
            }.execute()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View
    {
        containerRoot = container

        // With a FrameLayout parent the header goes straight into it; otherwise the rows view is
        // wrapped in a new FrameLayout so the header can overlay it.
        val parentIsFrameLayout = container is FrameLayout
        if (parentIsFrameLayout)
        {
            container?.context?.let {

                infoHeader = EpgInfoTitleView(it, null, 0)
                infoHeader?.visibility = View.GONE

                containerRoot?.addView(infoHeader)
            }
        }

        var parent = super.onCreateView(inflater, containerRoot, savedInstanceState)

        if (!parentIsFrameLayout)
        {
            val frame = FrameLayout(context!!)

            context?.let {
                infoHeader = EpgInfoTitleView(it, null, 0)
                infoHeader?.visibility = View.GONE

                frame.addView(infoHeader)
            }

            // The header is added first, so the rows view draws over it until onViewCreated brings
            // the header to the front.
            frame.addView(parent)
            parent = frame
        }

        return parent!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        val categoryRowPadding = resources
                .getDimension(R.dimen.main_menu_categories_padding_end).toInt()
        view.setPadding(0, 0, categoryRowPadding, 0)

        // The cast throws if the grid's layout params are not MarginLayoutParams.
        val params = verticalGridView.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = resources
                .getDimensionPixelSize(R.dimen.main_menu_categories_margin_top)
        val startMargin = resources
                .getDimensionPixelSize(R.dimen.channel_epg_menu_margin_start)
        verticalGridView.setPadding(0, categoryRowPadding, 0, categoryRowPadding)
        params.setMargins(startMargin, topMargin, 0, 0)
        verticalGridView.layoutParams = params

        infoHeader?.bringToFront()
        setExpand(true)
    }

    override fun onStop()
    {
        // isInitialized covers the case where loadData was never called, because reading an
        // unassigned lateinit property would throw.
        if (::loadDataAsyncTask.isInitialized)
        {
            loadDataAsyncTask.cancel(true)
        }

        super.onStop()
    }

    internal fun createRows(label: String, dateEpgMap: HashMap<Long, ArrayList<EPG>>)
    {
        mRowsAdapter.clear()
        // The adapter has already been cleared here, so with no context the list is left empty.
        val context = context ?: return
        var currentRow: Long = 0

        // Key 0 always goes to row 0, as an empty list when there are no current programmes. It is
        // then removed from the caller's map, so the loop only sees past days.
        createSingleRow(label, dateEpgMap[0L] ?: arrayListOf(), 0)
        dateEpgMap.remove(0L)

        val epgLists = dateEpgMap.keys

        // Descending day keys put the most recent past day in row 1. The counter advances even
        // when a row is skipped for being empty.
        for (it in epgLists.sortedDescending())
        {
            currentRow++

            val label = TimeUtil.getDayDateMonth(context, it * DateUtils.DAY_IN_MILLIS)!!
            createSingleRow(label, dateEpgMap[it] ?: arrayListOf(), currentRow)
        }
    }

    private fun createSingleRow(label: String, epgList: ArrayList<EPG>, rowNumber: Long)
    {
        val context = context ?: return

        // A case-insensitive match on the future string decides the order: upcoming programmes
        // earliest first, past days latest first.
        val epgsList = if (label.contains(context.getString(R.string.fututre_epg), true))
        {
            epgList.sortedWith(compareBy { it.start })
        } else
        {
            epgList.sortedWith(compareByDescending { it.start })
        }

        if (epgsList.isEmpty())
            return

        val programs = epgsList.toList()

        // Only row 1, the newest past day, reveals the header and publishes its first programme,
        // which after the descending sort is that day's latest.
        if (rowNumber == 1L && programs.isNotEmpty())
        {
            val itemButtonPadding = resources
                    .getDimension(R.dimen.channels_header_padding_right).toInt()
            infoHeader?.setPadding(0, 0, itemButtonPadding, 0)
            infoHeader?.visibility = View.VISIBLE
            selectedEpgListenerData.value = programs.first()
        }

        createRow(label, programs, rowNumber)
    }

    fun loadData()
    {
        // Uses whatever selectedChannelId holds at call time.
        onLoadFromDBFinished(selectedChannelId)
    }

    fun reset()
    {
        mRowsAdapter.clear()
        // Position -1 leaves no row selected.
        setSelectedPosition(-1, false)
    }

    override fun onDetach()
    {
        super.onDetach()
        // Removes every child of the container, including a header added to a FrameLayout parent
        // in onCreateView.
        containerRoot?.removeAllViews()
    }
}
