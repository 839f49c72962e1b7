/*
 * Shows one timeline category's statuses in a single-column list and keeps the list filled through
 * three kinds of request, all made by the inner RequestStatusAsyncTask. The first load and each
 * refresh ask for statuses newer than the top item, or for the whole timeline when the list is
 * empty. Scrolling near the bottom asks for statuses older than the last item. Results go to the
 * top or the bottom of the adapter, and every finished request re-arms a delayed timer whose
 * refresh starts the next request, so automatic refreshes chain while the view lives.
 * onViewCreated must run before any refresh, because the swipe layout, adapter and button are only
 * set there.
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
import android.widget.Button
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Fragment showing the statuses of a timeline category.
 */

class TimeLineFragment : Fragment() {

    /**
     * Set in onViewCreated; onPostExecute shows it for three seconds when an automatic refresh
     * brought new statuses.
     */
    lateinit var newToot: Button

    /**
     * Read from the arguments that newInstance fills; later code dereferences it with !!, so the
     * fragment needs that argument.
     */
    private var mCategory: Category? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mAdapter: ListStatusRecyclerAdapter? = null
    private var mContext: Context? = null
    /**
     * Gate for paging: true allows one older-page request, false while that request is pending. A
     * successful result sets it back to true.
     */
    private var loading: Boolean = true
    /**
     * Holds the pending automatic refresh so that a newer schedule or onDestroyView can cancel it.
     */
    private var refreshTime: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mCategory = arguments!!.getParcelable(ARG_CATEGORY)
        }
        // Kept for the background task, which builds Preferences from it, and for the failure
        // toast.
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_time_line, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val mRecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)

        mAdapter = ListStatusRecyclerAdapter(activity as Context, null)

        mSwipeRefreshLayout = v.findViewById(R.id.container)

        mSwipeRefreshLayout?.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                initiateRefresh(true)
            }
        })

        //Set layout
        val layoutParams = GridLayoutManager(activity as Context, 1)
        // A GridLayoutManager with one span lays the statuses out as a plain vertical list.
        mRecyclerView.layoutManager = layoutParams
        mRecyclerView.adapter = mAdapter

        newToot = v.findViewById(R.id.newToot)
        newToot.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View?) {
                mRecyclerView.smoothScrollToPosition(0)
                newToot.visibility = View.GONE
            }
        })

        //Set events
        mRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                //Only allow pull-to-refresh when the first item is fully visible
                val enable = (layoutParams.findFirstCompletelyVisibleItemPosition() == 0)
                mSwipeRefreshLayout?.isEnabled = enable

                //Check if we should do a request for the previous page
                if (dy > 0) {
                    // Example: 10 children on screen and first visible position 36 give 46. With
                    // 50 items and a margin of 5 the threshold is 45, so the next page is
                    // requested.
                    val visibleItemCount = layoutParams.childCount
                    val totalItemCount = layoutParams.itemCount
                    val pastVisiblesItems = layoutParams.findFirstVisibleItemPosition()

                    if (loading) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            loading = false
                            Log.v("...", "Last Item Wow !")

                            // The current last item becomes lastStatus, so the task asks for
                            // statuses older than it and appends them.
                            RequestStatusAsyncTask(mAdapter!!.getList()[mAdapter!!.getList().size - 1], null, false).execute()
                        }
                    }
                }
            }
        })

        // Records a screen view named after the category on the application's default analytics
        // tracker.
        val application = activity!!.application as StegodonApplication
        val mTracker = application.getDefaultTracker()
        mTracker.setScreenName(mCategory!!.getName())
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

        // The list is still empty here, so this first request has no status id and fetches the
        // category as is.
        initiateRefresh(false)
    }

    private fun refreshAutoList()  {
        // Only one pending automatic refresh at a time
        refreshTime?.cancel()
        // The task runs REFRESH_TIME (120000 ms, two minutes) later on the timer thread, and hands
        // the refresh to the UI thread while the fragment is attached.
        refreshTime = Timer(false)
        refreshTime!!.schedule(object: TimerTask() {
            override fun run() {
                // When the fragment is detached, activity is null and nothing runs. No request
                // then finishes to schedule another refresh, so the chain stops.
                activity?.runOnUiThread { initiateRefresh(false) }
            }
        }, REFRESH_TIME.toLong())
    }

    override fun onDestroyView() {
        // onViewCreated starts the refreshes again for a new view.
        refreshTime?.cancel()
        super.onDestroyView()
    }

    private fun initiateRefresh(userRefresh: Boolean) {
        // Posted because this is also called during view setup.
        mSwipeRefreshLayout!!.post(object: Runnable {
            override fun run() {
                // The spinner shows only for pull-to-refresh; automatic refreshes load silently.
                mSwipeRefreshLayout!!.isRefreshing = userRefresh
            }
        })

        // A non-empty list turns the refresh into a request for statuses newer than the top item.
        if (mAdapter?.getList()!!.size > 0) {
            RequestStatusAsyncTask(null, mAdapter!!.getList()[0], userRefresh).execute()
        } else {
            RequestStatusAsyncTask(null, null, userRefresh).execute()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Before the view exists mSwipeRefreshLayout is still null, and initiateRefresh would fail
        // on its !!.
        if (isVisibleToUser && view != null) {
            initiateRefresh(false)
        }
    }

    /**
     * lastStatus asks for older statuses, firstStatus for newer ones, and with both null the plain
     * category URL is called. lastStatus is checked first if both are set.
     */
    inner class RequestStatusAsyncTask(internal var lastStatus: Status?, internal var firstStatus: Status?, internal var mUserRefresh: Boolean): AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg urls: String): String {
            var json = ""

            if (mContext != null) {
                val preferences = Preferences(mContext!!)

                var urlToCall: String

                if (lastStatus?.id != null) {
                    urlToCall = preferences.getBaseUrl() + mCategory!!.getUrlCall()

                    // If the category URL already holds the QUESTION_MARK constant, AMPERSAND is
                    // appended instead, so the paging parameter joins the existing query.
                    if (urlToCall.contains(MastodonAPI.QUESTION_MARK)) {
                        urlToCall += MastodonAPI.AMPERSAND
                    }
                    else {
                        urlToCall += MastodonAPI.QUESTION_MARK
                    }

                    urlToCall += MastodonAPI.PARAM_PAST_STATUS + lastStatus!!.id
                }
                else if (firstStatus?.id != null) {
                    urlToCall = preferences.getBaseUrl() + mCategory!!.getUrlCall()

                    if (urlToCall.contains(MastodonAPI.QUESTION_MARK)) {
                        urlToCall += MastodonAPI.AMPERSAND
                    }
                    else {
                        urlToCall += MastodonAPI.QUESTION_MARK
                    }

                    urlToCall += MastodonAPI.PARAM_NEW_STATUS + firstStatus!!.id
                }
                else {
                    urlToCall = preferences.getBaseUrl() + mCategory!!.getUrlCall()
                }

                // The stored access token goes with the call. A null call or a null body leaves
                // json empty, which onPostExecute treats as failure.
                val call = Networking.getWebServiceCall(urlToCall, preferences.getAccessToken())

                if (call != null && call.getJson() != null) {
                    json = call.getJson()!!
                }
            }

            return json
        }

        override fun onPostExecute(result: String) {
            val statuses = ArrayList<Status>()

            // An empty string covers both a failed call and a missing body. The paging flag is
            // reset only on the non-empty path; the spinner is cleared on both.
            if (result.isNotEmpty()) {

                statuses.addAll(GlobalParser.statusesParseJSON(result))

                // For a category of type 3 the adapter's clearData runs first, so the parsed
                // statuses are not added after the old ones.
                if (mCategory?.getType() == 3) {
                    mAdapter?.clearData()
                }

                //toptoot button animation
                if (firstStatus?.id != null) {
                    if (statuses.size > 0 && !mUserRefresh) {
                        newToot.visibility = View.VISIBLE
                        val t = Timer(false)
                        t.schedule(object : TimerTask() {
                            override fun run() {
                                if (activity != null) {
                                    activity!!.runOnUiThread {
                                        newToot.visibility = View.GONE
                                    }
                                }
                                // The one-shot timer ends its thread once the hide has run.
                                t.cancel()
                            }
                        }, 3000.toLong())
                    }
                    // Newer statuses go above the current ones. Only a user refresh also calls
                    // notifyDataSetChanged afterwards.
                    mAdapter?.addAllTop(statuses)

                    if (mUserRefresh) {
                        mAdapter?.notifyDataSetChanged()
                    }
                } else {
                    // Older pages and the first full load are added below whatever is already
                    // shown.
                    mAdapter?.addAll(statuses)
                }
                mSwipeRefreshLayout?.isRefreshing = false
                loading = true
            }
            else {
                mSwipeRefreshLayout?.isRefreshing = false
                Toast.makeText(mContext, mContext!!.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }

            // Runs after success and failure alike. Because refreshAutoList cancels any pending
            // timer, each completed request restarts the delay.
            refreshAutoList()
        }
    }

    companion object {
        val ARG_CATEGORY = "category"
        /**
         * How many items from the end the last visible item may be when the older page is
         * requested.
         */
        internal var NB_ITEM_BEFORE_REFRESH = 5
        private var REFRESH_TIME: Int = 120000

        /**
         * Builds the fragment with its category in the arguments, where onCreate reads it back
         * under ARG_CATEGORY.
         */
        fun newInstance(category: Category) =
            TimeLineFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CATEGORY, category)
                }
            }
    }
}
