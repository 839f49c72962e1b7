/*
 * Shows the statuses for one hashtag in a single-column grid and loads further pages as the user
 * scrolls down. The hashtag comes from a string extra, or from the data URI after the redirect
 * prefix when one is present. That hashtag becomes the toolbar title and is passed to every
 * view-model request. Lists posted by the view model are appended to the adapter. The loading flag
 * is cleared when a scroll asks for more and set again when any result, list or null, comes back,
 * so the scroll listener does not repeat a request it has already started.
 */
package com.ixtavel.stegodon.presentation.feature.hashtag

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.presentation.common.BaseActivity
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.status.ActionType
import com.ixtavel.stegodon.presentation.feature.status.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.presentation.feature.status.StatusActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Display Statuses linked to a specific Hashtag
 */
class HashTagActivity : BaseActivity() {

    // Adapter & UI
    var adapter: ListStatusRecyclerAdapter? = null
    private var mHashtag = ""
    /**
     * Span count 1 makes the grid a plain vertical list; the scroll listener reads its child count
     * and positions to decide when to fetch more.
     */
    private var mLayoutManager = GridLayoutManager(this@HashTagActivity, 1)

    // ViewModel
    private val viewModel: HashTagViewModel by lazy {
        getViewModel<HashTagViewModel>()
    }

    // Infinite scroll
    private var loading = true

    /** Activity label used for tracking */
    override val trackingLabel: String = "HashTag Activity"

    /*
     * Activity life cycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)


        //Retrieve values from intent
        if (null != intent) {
            mHashtag = intent.getStringExtra(STRING_HASHTAG) ?: ""
            if (intent.data != null) {
                val uri = intent.data
                //Remove "stegodon://hashtag/"
                mHashtag = uri.toString().substring(REDIRECT_URI.length)
            }
        }

        // Runs after the hashtag is parsed, because initView writes it into the title, and after
        // setContentView, since both methods look up views by id.
        initView()
        initEvents()

        // Launch Statuses's search
        viewModel.getStatuses(mHashtag)
    }

    /**
     * Initialize UI components
     */
    private fun initView() {
        //Create toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        //Set layout manager
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        // The adapter reports every card click with an action type, which handleItemClick routes
        // to a navigation.
        adapter = ListStatusRecyclerAdapter(this@HashTagActivity) { status, actionType ->
            handleItemClick(status, actionType)
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        //Initialize title of toolbar
        findViewById<TextView>(R.id.titleTv).text = mHashtag
    }

    /**
     * Initialize event related to UI
     */
    private fun initEvents() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        //Add listener on Recyclerview
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can trigger paging; upward or horizontal moves are
                // ignored.
                if (dy > 0) {
                    val visibleItemCount = mLayoutManager.childCount
                    var totalItemCount = mLayoutManager.itemCount
                    val pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition()

                    // Load more
                    if (loading) {
                        // Lowers the threshold so loading starts 10 items before the end: with 30
                        // items, the first visible at 12 and 9 children shown, 21 >= 20 triggers a
                        // request.
                        totalItemCount -= NB_ITEM_BEFORE_REFRESH

                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // Cleared before the request so further scroll events do not start
                            // another one while it is pending.
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            // The view model follows its stored next-page link, or queries the tag
                            // timeline when it holds no statuses yet.
                            viewModel.getStatuses(mHashtag)
                        }
                    }
                }
            }
        })
    }

    /**
     * Initialize Observers
     */
    override fun initObservers() {
        viewModel.statuses.observe(this@HashTagActivity, Observer { statuses ->
            if (statuses != null) {
                adapter?.addAll(statuses)
                // Re-arms paging once a page has arrived.
                loading = true
            } else {
                // A null list is reported as a failed action; the next scroll asks again.
                loading = true
                Toast.makeText(
                    this@HashTagActivity,
                    resources.getString(R.string.failed_action),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        })
    }

    /*
    * RecyclerView
    */

    private fun handleItemClick(status: Status, actionType: ActionType) {
        when (actionType) {
            ActionType.NAVIGATE_TO_PROFIL -> navigateToProfil(status.account.id)
            // This action expects a reblog, whose author is opened instead of the status's own
            // account.
            ActionType.NAVIGATE_TO_PROFIL_REBLOG -> navigateToProfil(status.reblog!!.account.id)
            ActionType.NAVIGATE_TO_STATUS -> navigateToStatus(status)
            else -> {}
        }
    }

    /**
     * Navigate to status when click on a card
     * @param status
     */
    private fun navigateToStatus(status: Status) {
        val intent = Intent(this, StatusActivity::class.java)
        // A reblog is unwrapped, so the status screen receives the original status rather than the
        // wrapper.
        intent.putExtra("id_status", status.reblog ?: status)
        startActivity(intent)
        Log.d("Status ID", (status.reblog ?: status).id)
    }

    /**
     * Navigate to Profil when selected
     * @param IdProfil, the Profil's id
     */
    private fun navigateToProfil(IdProfil: String?) {
        val intent = Intent(this, ProfilActivity::class.java)
        intent.putExtra("id_account", IdProfil)
        startActivity(intent)
    }

    companion object {
        const val STRING_HASHTAG = "hashtag"
        const val NB_ITEM_BEFORE_REFRESH = 10
        /** URI use when hashtag's url is clicked */
        const val REDIRECT_URI = "stegodon://hashtag/"
    }

    // Action's Toolbar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Finishing the activity returns to the previous screen; false is returned after
                // it.
                finish()
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
