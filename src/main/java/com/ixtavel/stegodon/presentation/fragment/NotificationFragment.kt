/*
 * Shows one category's notifications as a list that loads from a web service page by page. When
 * the view is created, the fragment sets up a one-column RecyclerView and a swipe-to-refresh
 * layout, then starts a first load. The inner task fetches JSON in the background, either from the
 * category URL (first load, refresh, becoming visible) or from the stored next-page link
 * (scrolling), and records the next link in mNext. onPostExecute parses the result and either
 * replaces or extends the adapter's data. The loading flag, shared by the scroll listener and the
 * task, keeps scrolling from starting a second page request while one is running.
 */
package com.ixtavel.stegodon.presentation.fragment

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.Notification
import com.ixtavel.stegodon.domain.entity.ResponseAPI
import com.ixtavel.stegodon.presentation.adapter.ListNotificationRecyclerAdapter
import com.google.android.gms.analytics.HitBuilders

class NotificationFragment : Fragment() {
    private var mContext: Context? = null
    private var mAdapter: ListNotificationRecyclerAdapter? = null
    private var mCategory: Category? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Next-page URL taken from the last response; null before any load, and set to an empty string
     * once a response carries no next link.
     */
    private var mNext: String? = null
    /**
     * True while scrolling may start another page request.
     */
    private var loading = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails if the argument is absent, so the fragment has to be built through
        // newInstance.
        mCategory = arguments?.getSerializable(ARG_CATEGORY) as Category
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_time_line, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val recyclerView = v.findViewById<RecyclerView>(com.ixtavel.stegolophodon.R.id.recyclerView)
        mAdapter = ListNotificationRecyclerAdapter(requireContext())
        mSwipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(com.ixtavel.stegolophodon.R.id.container)
        // A user swipe passes true, so the task reloads the category's first page even when a next
        // link is stored.
        mSwipeRefreshLayout?.setOnRefreshListener { initiateRefresh(true) }
        val layoutManager = GridLayoutManager(activity, 1)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Swipe-to-refresh works only while the first item is fully visible, that is, at
                // the top of the list.
                mSwipeRefreshLayout?.isEnabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                if (dy > 0) {
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    // Example: with 5 visible children and 60 items, a first visible position of
                    // 40 gives 45, which is below 60 - 10 = 50, so nothing happens. At position 45
                    // the sum reaches 50 and a page request starts.
                    if (loading && visibleItemCount + pastVisiblesItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                        // Cleared so further scroll events don't start another page request;
                        // onPostExecute sets it back when the request ends.
                        loading = false
                        Log.v("...", "Last Item Wow !")
                        //Do pagination.. i.e. fetch new data
                        RequestNotificationsAsyncTask(false, true).execute()
                    }
                }
            }
        })

        // Obtain the shared Tracker instance.
        val application = activity?.application as StegodonApplication
        val mTracker = application.defaultTracker
        mTracker.setScreenName(mCategory?.name)
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
        // First load, run once the list and refresh layout are ready.
        initiateRefresh(false)
    }

    private fun initiateRefresh(userRefresh: Boolean) {
        // Posting queues the indicator change on the layout's message queue instead of setting it
        // straight away.
        mSwipeRefreshLayout!!.post { mSwipeRefreshLayout!!.isRefreshing = true }
        RequestNotificationsAsyncTask(userRefresh, false).execute()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Only refresh once the view has been created
        if (isVisibleToUser && view != null) {
            initiateRefresh(false)
        }
    }

    private inner class RequestNotificationsAsyncTask constructor(private val isUserRefresh: Boolean, private val isNext: Boolean) : AsyncTask<String, Void, String>() {

        protected override fun doInBackground(vararg urls: String): String? {

            // An empty string makes onPostExecute show the failure toast.
            if (activity == null) {
                return ""
            }
            val preferences: Preferences = Preferences(requireContext())
            val rootJSON: String?

            if (mNext != null && mNext?.length != 0 && !isUserRefresh && isNext) {
                val response: ResponseAPI? = Networking.getWebServiceCall(mNext!!, preferences.accessToken)
                if (response == null || response.json == null) {
                    return ""
                }
                rootJSON = response.json
                if (response.next != null) {
                    mNext = response.next
                } else {
                    // An empty string marks the last page, so later scrolls take the "[]" branch
                    // below.
                    mNext = ""
                }
            } else if ((mNext == null || mNext?.length == 0) && isNext) {
                // No further page to load
                rootJSON = "[]"
            } else {
                var url = "${preferences.baseUrl}${mCategory?.urlCall}"
                val response: ResponseAPI? = Networking.getWebServiceCall(url, preferences.accessToken)
                if (response != null && response.json != null) {
                    rootJSON = response.json
                    if (response.next != null) {
                        mNext = response.next
                    } else {
                        mNext = ""
                    }
                } else {
                    // Null reaches onPostExecute as a failure.
                    rootJSON = null
                }
            }
            return rootJSON
        }

        override fun onPostExecute(result: String?) {
            val notifications: MutableList<Any
                    >;
            // The "[]" from the no-more-pages branch is non-empty, so it goes to the parsing
            // branch and adds nothing.
            if (result == null || result.length == 0) {
                notifications = ArrayList<Any>()
                Toast.makeText(mContext, mContext?.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
                // mNext is kept, so the next scroll asks for the same page again.
                loading = true
            } else {
                notifications = ArrayList<Any>()
                // Full loads replace the adapter's contents; page loads append to it.
                if (!isNext) {
                    notifications.clear()
                    mAdapter?.clearData()
                }
                notifications.addAll(GlobalParser.notificationParseJSON(result) as Collection<Any>)
                mAdapter?.addAll(notifications as List<Notification>)
                loading = true
            }
            // The indicator is cleared whether the load failed or succeeded.
            mSwipeRefreshLayout!!.isRefreshing = false
        }
    }

    companion object {
        const val ARG_CATEGORY = "category"
        /**
         * Distance from the end of the list, in items, at which the next page is requested.
         */
        const val NB_ITEM_BEFORE_REFRESH = 10

        /**
         * Stores the category under ARG_CATEGORY, which onCreate reads back.
         */
        fun newInstance(category: Category): NotificationFragment {
            val fragment = NotificationFragment()
            val args = Bundle()
            args.putSerializable(ARG_CATEGORY, category)
            fragment.arguments = args
            return fragment
        }
    }
}
