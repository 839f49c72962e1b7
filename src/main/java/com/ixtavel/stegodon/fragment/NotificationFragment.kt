/*
 * Shows a category's notifications in a one-column list that reloads on pull-to-refresh, on
 * becoming visible and once when the view is created, and loads further pages as the user scrolls
 * toward the end. Every load runs in RequestNotificationsAsyncTask, which fetches JSON in the
 * background and then, on the UI thread, parses it with GlobalParser and either replaces or
 * appends the adapter's items. The task and the scroll listener share mNext, the URL of the next
 * page, and the loading flag that gates page requests.
 */
package com.ixtavel.stegodon.fragment

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.ListNotificationRecyclerAdapter
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders

class NotificationFragment: Fragment() {

    private var mCategory: Category? = null
    /**
     * URL of the next page from the last response: null before any load, and empty once the server
     * reports no further page, which makes a page request return an empty list.
     */
    private var mNext: String? = null
    private var mContext: Context? = null

    /**
     * True while a page request may be started. The scroll listener clears it when it launches
     * one, and only a non-empty result sets it back, so after a failed load no further page is
     * requested until a later load succeeds.
     */
    private var loading = true
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    private var mAdapter: ListNotificationRecyclerAdapter? = null

    companion object {
        val ARG_CATEGORY = "category"
        internal val NB_ITEM_BEFORE_REFRESH = 10

        fun newInstance(category: Category): NotificationFragment {
            val fragment = NotificationFragment()
            val args = Bundle()
            args.putParcelable(ARG_CATEGORY, category)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            mCategory = arguments.getParcelable(ARG_CATEGORY)
        }
        // Kept for the toast shown in onPostExecute.
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_time_line, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val mRecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter = ListNotificationRecyclerAdapter(activity as Context)
        mSwipeRefreshLayout = v.findViewById(R.id.container)
        mSwipeRefreshLayout?.setOnRefreshListener {
            initiateRefresh(true)
        }

        // use a linear layout manager
        val layoutManager = GridLayoutManager(activity as Context, 1)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = mAdapter

        var pastVisiblesItems = 0
        var visibleItemCount = 0
        var totalItemCount = 0

        mRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Pull-to-refresh is only enabled while the first item is fully visible, so
                // swiping down mid-list scrolls instead of refreshing.
                mSwipeRefreshLayout?.isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0

                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (loading) {
                        // Starts the next page when the last visible item is within
                        // NB_ITEM_BEFORE_REFRESH of the end. For example, with 5 visible items,
                        // the first at position 40 and 55 items in total, 5 + 40 >= 55 - 10
                        // triggers the request.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            //Do pagination.. i.e. fetch new data
                            val mMyTestRefreshNextAsyncTask = RequestNotificationsAsyncTask(isUserRefresh = false, isNext = true)
                            mMyTestRefreshNextAsyncTask.execute()
                        }
                    }
                }
            }
        })

        // Obtain the shared Tracker instance.
        val application = activity.application as StegodonApplication
        val mTracker = application.getDefaultTracker()

        mTracker.setScreenName(mCategory?.name)
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

        // Call this to force swipe layout
        initiateRefresh(false)
    }

    private fun initiateRefresh(isFromUser: Boolean) {
        // Posted to the view's queue so the indicator is switched on from the UI thread after the
        // current pass, not inline.
        mSwipeRefreshLayout!!.post {
            mSwipeRefreshLayout!!.isRefreshing = true
        }
        val mMyTestRefreshAsyncTask = RequestNotificationsAsyncTask(isUserRefresh = isFromUser, isNext = false)
        mMyTestRefreshAsyncTask.execute()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Visibility hints can arrive before the view exists, while mSwipeRefreshLayout is still
        // null; in that case onViewCreated does the first load.
        if (isVisibleToUser && view != null) {
            initiateRefresh(false)
        }
    }

    private inner class RequestNotificationsAsyncTask constructor(private val isUserRefresh: Boolean, private val isNext: Boolean): AsyncTask<String, Void, String>() {
        /**
         * Picks one of three paths: a follow-up page fetched from mNext, an empty JSON array when
         * a page is asked for but none remains, or the category's first page fetched from the base
         * URL plus urlCall. Each successful fetch updates mNext. A failed page fetch or a missing
         * activity returns an empty string, and a failed first-page fetch returns null; both lead
         * to the failure toast.
         */
        override fun doInBackground(vararg urls: String): String? {
            var result: String? = ""

            if (activity != null) {
                val preferences = Preferences(activity as Context)

                if ((mNext != null && mNext!!.isNotEmpty() && !isUserRefresh && isNext)) {
                    val response = Networking.getWebServiceCall(mNext, preferences.getAccessToken())
                    if (response != null && response.json != null) {
                        result = response.json
                        if (response.next != null) {
                            mNext = response.next
                        } else {
                            mNext = ""
                        }
                    }
                    return result
                }
                if ((mNext == null || mNext!!.isEmpty()) && isNext)
                    return "[]"
                val response = Networking.getWebServiceCall(preferences.getBaseUrl() + mCategory?.urlCall, preferences.getAccessToken())
                result = null
                if (response != null && response.json != null) {
                    result = response.json
                    if (response.next != null) {
                        mNext = response.next
                    } else {
                        mNext = ""
                    }
                }
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            val notifications = ArrayList<Any>()

            if (result != null && result.isNotEmpty()) {
                // A refresh replaces the list, while a page result is appended after the existing
                // items.
                if (!isNext) {
                    notifications.clear()
                    mAdapter?.clearData()
                }
                notifications.addAll(GlobalParser.notificationParseJSON(result))
                mAdapter?.addAll(notifications)
                loading = true
            } else {
                Toast.makeText(mContext, mContext?.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
            // Runs on success and failure alike, so the refresh spinner is always cleared.
            mSwipeRefreshLayout!!.isRefreshing = false
        }
    }
}
