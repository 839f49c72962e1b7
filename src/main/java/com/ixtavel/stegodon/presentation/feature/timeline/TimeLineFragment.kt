/*
 * Shows a paged, auto-refreshing list of statuses for one category. The category comes from the
 * fragment arguments, the adapter is built in initViews, and every load goes through
 * viewModel.getStatuses with either an older anchor (the last item) or a newer anchor (the first
 * item). The statusesMutable observer puts each batch at the top when viewModel.firstStatus has an
 * id, or at the end otherwise. Loads are started by scrolling near the end, by a swipe, by
 * becoming visible and by a timer, and each batch received reschedules that timer.
 */
package com.ixtavel.stegodon.presentation.feature.timeline

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.presentation.common.BaseFragment
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.status.ActionType
import com.ixtavel.stegodon.presentation.feature.status.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.presentation.feature.status.StatusActivity
import java.util.Timer
import java.util.TimerTask
import org.koin.androidx.viewmodel.ext.android.viewModel

class TimeLineFragment : BaseFragment() {

    companion object {
        /**
         * Stores the category under "category", the key onCreate reads back and casts to a
         * non-null Category.
         */
        fun newInstance(category: Category): TimeLineFragment {
            val fragment = TimeLineFragment()
            val args = Bundle()
            args.putSerializable("category", category)
            fragment.arguments = args
            return fragment
        }

        /**
         * Example: 40 items, first visible position 28 and 7 children give 35 >= 40 - 5, so the
         * next page is requested.
         */
        const val NB_ITEM_BEFORE_REFRESH = 5
        const val DISPLAY_TIME_NEW_TOOT_BANER = 3000L
        /**
         * Milliseconds, so the automatic refresh fires two minutes after the last batch.
         */
        private const val REFRESH_TIME = 120000
    }

    private var mCategory: Category? = null
    private var mAdapter: ListStatusRecyclerAdapter? = null
    /**
     * True while a load-more may start; the scroll listener clears it on request and the statuses
     * observer sets it again.
     */
    private var loading = true
    private var refreshTimer: Timer? = null

    override val layoutResId: Int = R.layout.fragment_time_line

    // Read when the screen is tracked, after onCreate has read the category argument
    override val trackingLabel: String get() = mCategory?.name ?: ""

    private val viewModel: TimeLineViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCategory = arguments?.getSerializable("category") as Category
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The cast holds only while initViews installs a GridLayoutManager.
                val manager = recyclerView.layoutManager as GridLayoutManager
                val isTopRecyclerViewVisible = manager.findFirstCompletelyVisibleItemPosition() == 0
                // Pull-to-refresh is allowed only with the first item fully shown, so the gesture
                // cannot fire mid-list.
                requireView().findViewById<SwipeRefreshLayout>(R.id.container)?.isEnabled = isTopRecyclerViewVisible
                if (dy > 0) { //check for scroll down
                    val visibleItemCount = manager.childCount
                    val totalItemCount = manager.itemCount
                    val pastVisibleItems = manager.findFirstVisibleItemPosition()
                    if (loading) {
                        if (visibleItemCount + pastVisibleItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            loading = false
                            // The last item is the older anchor, so the view model fetches
                            // statuses older than it.
                            viewModel.getStatuses(mAdapter?.list?.last(), null, mCategory, false)
                        }
                    }
                }
            }
        })
        // initiateRefresh dereferences mAdapter, so this first load needs the adapter already
        // created.
        initiateRefresh(false)
    }

    override fun initViews() {
        super.initViews()

        mAdapter = ListStatusRecyclerAdapter(requireContext()){status, actionType ->
            handleItemClick(status, actionType)
        }
        // One span makes the grid a single column.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(activity, 1)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter


    }

    override fun initEvents() {
        super.initEvents()
        requireView().findViewById<SwipeRefreshLayout>(R.id.container)?.setOnRefreshListener { initiateRefresh(true) }

        // The new-items banner scrolls back to the newest status and hides itself.
        requireView().findViewById<Button>(R.id.newToot).setOnClickListener { view ->
            requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            view.setVisibility(View.GONE)
        }

    }

    override fun initObservers() {
        super.initObservers()

        viewModel.statusesMutable.observe(this, Observer<List<Status>?> { statuses ->
            if (statuses != null && statuses.isNotEmpty()) {
                val status = viewModel.firstStatus
                // An id on firstStatus marks the batch as newer items, which go above the current
                // list.
                if (status != null && status.id != null) {
                    // The banner is skipped for swipes, since the user asked for the refresh.
                    if(viewModel.isUserRefresh.value != true){
                        newTootNotification(false)
                    }
                    mAdapter?.addAllTop(statuses.toMutableList())
                    if(viewModel.isUserRefresh.value == true){
                        mAdapter?.notifyDataSetChanged()
                    }
                } else {
                    // Without such an id the batch is appended, as for a load-more page.
                    mAdapter?.addAll(statuses)
                }
                requireView().findViewById<SwipeRefreshLayout>(R.id.container)?.isRefreshing = false
                loading = true
                // Each delivered batch schedules the next refresh in place of the pending one, so
                // auto-refresh keeps running while results keep arriving.
                refreshAutoList()
            }
        })

        viewModel.isUserRefresh.observe(this, Observer<Boolean> { swipeRefreshing ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.container)?.post { view?.findViewById<SwipeRefreshLayout>(R.id.container)?.setRefreshing(swipeRefreshing) }
        })
    }

    private fun newTootNotification(userRefresh: Boolean) {
        if(!userRefresh){
            requireView().findViewById<Button>(R.id.newToot).setVisibility(View.VISIBLE)

            // Hides the banner after 3000 ms; the view lookup inside does nothing once the view is
            // destroyed.
            requireView().findViewById<Button>(R.id.newToot).postDelayed({  view?.findViewById<Button>(R.id.newToot)?.isVisible = false }, DISPLAY_TIME_NEW_TOOT_BANER)
        }
    }

    private fun refreshAutoList() {
        // Cancelling first leaves at most one pending timer; the task runs on the Timer's own
        // thread, not the main thread.
        refreshTimer?.cancel()
        refreshTimer = Timer(false).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    initiateRefresh(false)
                }
            }, REFRESH_TIME.toLong())
        }
    }

    override fun releaseEvents() {
        // A new view loads again and schedules a new timer with its first batch.
        refreshTimer?.cancel()
        super.releaseEvents()
    }

    private fun initiateRefresh(userRefresh: Boolean) {
        // The newest item, list[0], is the newer anchor, so only statuses above it are fetched; an
        // empty list loads without anchors.
        if (mAdapter?.list?.size!! > 0) {
            viewModel.getStatuses(null, mAdapter!!.list[0], mCategory, userRefresh)
        } else {
            viewModel.getStatuses(null, null, mCategory, userRefresh)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The view check matters because initiateRefresh needs the adapter that initViews creates
        // with the view.
        if (isVisibleToUser && view != null) {
            initiateRefresh(false)
        }
    }


    private fun handleItemClick(status: Status, actionType: ActionType){
        when (actionType) {
            ActionType.NAVIGATE_TO_PROFIL -> navigateToProfil(status.account.id)
            // For a reblog, opens the profile of the account whose status was reblogged.
            ActionType.NAVIGATE_TO_PROFIL_REBLOG -> navigateToProfil(status.reblog!!.account.id)
            ActionType.NAVIGATE_TO_STATUS -> navigateToStatus(status)
            // Deletion is left to the view model; the list changes only through what it emits.
            ActionType.REMOVE_STATUS -> viewModel.deleteStatus(status.id)
            else -> {}
        }
    }

    private fun navigateToStatus(status: Status){
        val intent = Intent(context, StatusActivity::class.java)
        // The reblogged status is opened in place of its wrapper, passed as a whole object under
        // "id_status".
        intent.putExtra("id_status", status.reblog ?: status)
        startActivity(intent)
        Log.d("Status ID", (status.reblog ?: status).id)
    }

    private fun navigateToProfil(accountId: String?){
        val intent = Intent(context,  ProfilActivity::class.java)
        intent.putExtra("id_account", accountId)
        startActivity(intent)
    }
}
