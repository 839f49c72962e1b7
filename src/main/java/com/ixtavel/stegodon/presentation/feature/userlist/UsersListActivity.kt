/*
 * Shows the accounts for the id and request type passed in the intent as a one-column list, and
 * loads further pages as the user scrolls down. The view model owns the list. The scroll listener
 * clears the loading flag before each page request, and the observer sets it again once a list
 * arrives, so only one request is asked for at a time. The observer appends just the rows the
 * adapter lacks. A null emission shows a failure toast.
 */
package com.ixtavel.stegodon.presentation.feature.userlist

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.presentation.adapter.ListAccountRecyclerAdapter
import com.google.android.gms.analytics.HitBuilders
import org.koin.androidx.viewmodel.ext.android.viewModel

class UsersListActivity : AppCompatActivity() {

    companion object {
        /**
         * The number of rows still below the visible ones when the next page is requested.
         */
        const val NB_ITEM_BEFORE_REFRESH = 10
        const val TYPE_REQUEST = "type_request"
    }

    private var midAccount: String = ""
    private var mTypeRequest: String = ""
    var adapter: ListAccountRecyclerAdapter? = null
    private val viewModel by viewModel<UserListViewModel>()

    // Scroll Event
    private var loading = true

    /**
     * Built with the activity as context when the activity is constructed. initView attaches it to
     * the list, and the scroll listener reads its counts.
     */
    val layoutManager = GridLayoutManager(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_user)
        if (intent != null) {
            // Both extras go to every getAccounts call, but they only shape the URL of the first
            // page.
            midAccount = intent.getStringExtra("id_account")
            mTypeRequest = intent.getStringExtra(TYPE_REQUEST)
        }
        // Views are set up before the observer, so its first emission (possibly a list already
        // loaded before recreation) has an adapter to fill.
        initView()
        initEvents()
        initObserver()
        // First call: with next unset and no accounts yet, this loads the first page. A recreated
        // activity gets the pages already loaded from the observer instead.
        if (viewModel.accounts.value == null) viewModel.getAccounts(midAccount, mTypeRequest)

        // OBTAIN AND SET A TRACKER
        (application as StegodonApplication).defaultTracker.run {
            screenName = "UserList Activity"
            send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    private fun initView() {
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        adapter = ListAccountRecyclerAdapter(this, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initEvents() {
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //check for scroll down
                if (dy > 0) {
                    val visibleItemCount: Int = layoutManager.childCount
                    val totalItemCount: Int = layoutManager.itemCount
                    val pastVisibleItems: Int = layoutManager.findFirstVisibleItemPosition()

                    if (loading) {
                        // Example: 6 rows are visible and the first visible is at 25, with 40
                        // items, so 31 >= 30 and the next page is asked for. loading stays false
                        // until the observer gets a new list.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            viewModel.getAccounts(midAccount, mTypeRequest)
                        }
                    }
                }
            }
        })
    }

    private fun initObserver() {
        viewModel.accounts.observe(this@UsersListActivity, object : Observer<List<Account>> {
            override fun onChanged(accounts: List<Account>?) {
                accounts?.let {
                    // Each emission holds every page loaded so far; the rows the adapter lacks are
                    // appended, so a recreated activity gets them all.
                    adapter?.addAll(it.drop(adapter!!.itemCount))
                    loading = true
                } ?: kotlin.run {
                    Toast.makeText(
                        this@UsersListActivity,
                        resources.getString(R.string.failed_action),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                // Up closes this screen rather than returning to a parent activity.
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
