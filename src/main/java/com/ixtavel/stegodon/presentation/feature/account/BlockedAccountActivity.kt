/*
 * Lists the accounts the user has blocked. onCreate sets the layout, configures the action bar and
 * a one-column grid backed by ListAccountRecyclerAdapter, then observes the view model's accounts.
 * Each onResume asks the view model to fetch again, so the list is reloaded whenever the activity
 * returns to the foreground. A non-empty list replaces the adapter's contents and hides the
 * empty-state text, an empty list clears the adapter and shows that text, and null shows a failure
 * toast.
 */
package com.ixtavel.stegodon.presentation.feature.account

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.presentation.adapter.ListAccountRecyclerAdapter
import com.ixtavel.stegodon.presentation.common.BaseActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class BlockedAccountActivity : BaseActivity() {

    override val trackingLabel = "Blocked account Activity"

    /**
     * The instance comes through the Koin viewModel delegate, so it outlives configuration changes
     * along with the activity's view model store.
     */
    private val viewModel by viewModel<BlockedAccountViewModel>()
    internal lateinit var mAdapter: ListAccountRecyclerAdapter // For custom recyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_user)
        initViews()
        // Runs after setContentView and initViews because the observer uses mAdapter and
        // findViewById, which need both to be in place.
        initObserver()
    }

    /**
     * Method to initialize views
     */
    private fun initViews() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true) // Allow back navigation
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setTitle(R.string.account_block)
        }

        val layoutManager = GridLayoutManager(this, 1)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(layoutManager)
        mAdapter = ListAccountRecyclerAdapter(this, true)
        recyclerView.setAdapter(mAdapter)
    }

    /**
     * Method to initialized observable
     */
    private fun initObserver() {
        viewModel.accounts.observe(this, Observer { accounts ->
            if (accounts != null) {
                if (accounts.isNotEmpty()) {
                    // Clearing before addAll makes each fetch replace the shown list instead of
                    // appending to it.
                    mAdapter!!.clearData()
                    mAdapter!!.addAll(accounts)
                    val textViewNoAccount = findViewById<TextView>(R.id.textViewNoAccount)
                    textViewNoAccount.visibility = View.GONE
                } else {
                    mAdapter!!.clearData()
                    val textViewNoAccount = findViewById<TextView>(R.id.textViewNoAccount)
                    textViewNoAccount.visibility = View.VISIBLE
                }
            } else {
                Toast.makeText(this, getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate reloads the list on every return to the
        // foreground.
        viewModel.fetchAccounts()
    }

    /**
     * Method checking which button is pressed on the action bar
     * @param item Selected menu item
     * @return Super result parent methods
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            finish() // Close current activity
            // Returns false after finishing, so the press is not reported as consumed; the
            // activity closes either way.
            return false
        }

        return super.onOptionsItemSelected(item)
    }
}
