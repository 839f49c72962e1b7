/*
 * Shows a paged list of statuses for one Category, loaded from the web service with
 * pull-to-refresh and loading on scroll. initiateRefresh shows the spinner and starts a
 * RequestStatusAsyncTask for the first page, and the scroll listener starts one for the next page
 * as the user nears the end. The tasks share mNext, the URL of the next page, and the loading
 * flag, which lets scrolling start only one next-page request until onPostExecute sets it again.
 * Each task fetches JSON off the UI thread and updates mNext, then parses the JSON, replaces or
 * appends rows and stops the spinner.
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
import com.ixtavel.stegodon.adapter.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders

class FavouriteFragment : Fragment() {

    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mContext: Context? = null
    private var mCategory: Category? = null
    // Adapter acting as a controller between View & Model
    private var mAdapter: ListStatusRecyclerAdapter? = null
    /**
     * Null before any response; after that it holds the server's next-page URL, or "" when the
     * server gave none, which marks the last page.
     */
    private var mNext: String? = null
    /**
     * True means scrolling may start a next-page load. It is cleared when one starts and set again
     * only after a non-empty result, so a null or empty result leaves scroll paging off.
     */
    private var loading: Boolean = true

    companion object {
        var ARG_CATEGORY = "category"
        /**
         * The next page is requested once the last visible row comes within this many rows of the
         * end.
         */
        internal var NB_ITEM_BEFORE_REFRESH = 10

        fun newInstance(category: Category): FavouriteFragment {
            val fragment = FavouriteFragment()
            val args = Bundle()
            args.putParcelable(ARG_CATEGORY, category)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mCategory = arguments.getParcelable<Category>(ARG_CATEGORY)
        }
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_time_line, container, false)
        return rootView
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // The listener closure captures these counters and reassigns them on every downward
        // scroll.
        var pastVisiblesItems = 0
        var visibleItemCount: Int = 0
        var totalItemCount: Int = 0
        val mRecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter = ListStatusRecyclerAdapter(activity, null)
        mSwipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.container)
        mSwipeRefreshLayout?.setOnRefreshListener {
            // Refresh items
            initiateRefresh(true)
        }
        val layoutParams = GridLayoutManager(activity, 1)
        mRecyclerView.layoutManager = layoutParams
        mRecyclerView.adapter = mAdapter
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Enable Swipe Refresh if items are at top
                val enable = layoutParams.findFirstCompletelyVisibleItemPosition() == 0
                mSwipeRefreshLayout?.setEnabled(enable)

                // Only downward scrolls (positive dy) can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutParams.childCount
                    totalItemCount = layoutParams.itemCount
                    pastVisiblesItems = layoutParams.findFirstVisibleItemPosition()
                    if (loading) {
                        // For example, with 5 rows visible and 60 loaded, first visible 40 gives
                        // 45 >= 50, which is false. First visible 46 gives 51 >= 50, so the next
                        // page loads.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            //Do pagination.. i.e. fetch new data
                            val testRequestAsyncTask = RequestStatusAsyncTask(false, true)
                            testRequestAsyncTask.execute()
                        }
                    }

                }
            }
        })

        //Get a Tracker
        val application = activity.application as StegodonApplication
        val mTracker = application.defaultTracker
        //set Screen name
        mTracker.setScreenName(mCategory?.name)
        //Send a screen view
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
        // Start the initial load
        initiateRefresh(false)
    }

    private fun initiateRefresh(userRefresh: Boolean) {
        if (mSwipeRefreshLayout != null) {
            // Posting to the view's queue defers the spinner change until the UI thread runs the
            // queued task.
            mSwipeRefreshLayout!!.post(object : Runnable {
                override fun run() {
                    mSwipeRefreshLayout?.setRefreshing(true)
                }
            })
        }

        // isNext false makes the task request the category's first page and replace the list.
        val requestStatusAsyncTask = RequestStatusAsyncTask(userRefresh, false)
        requestStatusAsyncTask.execute()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            // Before the view exists there is nothing to refresh; onViewCreated starts the first
            // load itself.
            if (view == null) {
                return
            }
            initiateRefresh(false)
        }
    }

    private inner class RequestStatusAsyncTask internal constructor(private val isUserRefresh: Boolean, private val isNext: Boolean) : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg urls: String): String? {
            var result: String? = ""
            val preferences = Preferences(mContext!!)

            // The first-page branch is taken when no next URL is known, on a user refresh, or for
            // a first-page load. A next-page request with mNext null or "" returns "[]" without
            // any network call.
            if (mNext == null || mNext!!.isEmpty() || isUserRefresh || !isNext) {
                if (mNext == null || mNext!!.isEmpty()) {
                    if (isNext) {
                        return "[]"
                    }
                }

                val response = Networking.getWebServiceCall(
                        preferences.baseUrl + mCategory?.urlCall,
                        preferences.accessToken)

                // A failed call leaves null, which onPostExecute treats as a failure.
                result = null
                if (response != null && response.json != null) {
                    result = response.json
                    if (response.next != null) {
                        mNext = response.next
                    } else {
                        // "" marks the last page, so later next-page requests stop at the "[]"
                        // shortcut above.
                        mNext = ""
                    }
                }
            } else {
                // This branch follows the stored next-page URL. On failure the result stays "",
                // which onPostExecute also treats as a failure.
                val response = Networking.getWebServiceCall(mNext, preferences.accessToken)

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
            val favourites = ArrayList<Status>()
            if (result != null && result.length != 0) {
                // Only a first-page load or refresh clears the adapter; next pages are appended
                // after the existing rows.
                if (!isNext) {
                    favourites.clear()
                    mAdapter?.clearData()
                }
                favourites.addAll(GlobalParser.statusesParseJSON(result = result))
                mAdapter?.addAll(favourites)
                // Turns scroll paging back on now that a page has arrived.
                loading = true
            } else {
                // A null or empty result leaves the list as it is and only shows the failure
                // message.
                Toast.makeText(mContext, mContext?.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }

            // The spinner stops on success and on failure alike.
            mSwipeRefreshLayout?.setRefreshing(false)
        }
    }


}
