/*
 * Shows a paged list of accounts linked to one account and loads more pages as the user scrolls
 * down. onCreate reads the account id and request type from the intent, sets up the adapter and
 * scroll listener, starts the first RequestAccountAsyncTask and reports a screen view to the
 * application's tracker. Each task fetches either the first page, built from the base URL,
 * ACCOUNT, the id and the type, or the URL held in mNext, and stores the link to the following
 * page. The listener starts a task only while loading is true and mNext is not empty, and it
 * clears loading first. onPostExecute sets loading again after a non-empty result.
 */
package com.ixtavel.stegodon.activity

import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.ListAccountRecyclerAdapter
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders

class UsersListActivity : AppCompatActivity() {
    internal lateinit var mAdapter: ListAccountRecyclerAdapter
    /**
     * Null before the first page arrives, then the next-page URL. It becomes "" once a response
     * carries no next link.
     */
    private var mNext: String? = null
    private var midAccount = ""
    /**
     * This is cleared when the listener starts a request and set again only after a non-empty
     * result. After a failed request it stays false, so scrolling starts no further requests.
     */
    private var loading = true
    private var mTypeRequest = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_user)

        if (intent != null) {
            midAccount = intent.getStringExtra(ProfilActivity.ID_ACCOUNT)
            // Appended directly after the account id when the first-page URL is built.
            mTypeRequest = intent.getStringExtra(TYPE_REQUEST)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter = ListAccountRecyclerAdapter(this, false)
        val layoutParams = GridLayoutManager(this, 1)

        recyclerView.layoutManager = layoutParams
        recyclerView.adapter = mAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) //check for scroll down
                {
                    val visibleItemCount = layoutParams.childCount
                    val totalItemCount = layoutParams.itemCount
                    val pastVisiblesItems = layoutParams.findFirstVisibleItemPosition()

                    // An empty mNext means the last page has been loaded.
                    if (loading && mNext != "") {
                        // For example, with 8 visible items, the first visible at 35 and 50 in
                        // total: 8 + 35 = 43 is at least 50 − 10 = 40, so the next page is
                        // fetched.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            // Cleared before execute so that later scroll events during the same
                            // load do not start more tasks.
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            //Do pagination.. i.e. fetch new data
                            val testRequestAsyncTask = RequestAccountAsyncTask()
                            testRequestAsyncTask.execute()
                        }
                    }
                }
            }
        })

        val requestAccountAsyncTask = RequestAccountAsyncTask()
        requestAccountAsyncTask.execute()

        val application = application as StegodonApplication
        val mTracker = application.defaultTracker
        mTracker.setScreenName("UserList Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when (id) {
            android.R.id.home -> {
                finish()
                // Returns false even though the event was handled by finishing the activity.
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private inner class RequestAccountAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg urls: String): String? {
            var json: String? = null
            val preferences = Preferences(this@UsersListActivity)
            // A null mNext means no page has loaded yet, so the first-page URL is built instead.
            if (mNext != null) {
                val response = Networking.getWebServiceCall(mNext, preferences.accessToken)
                if (response != null && response.json != null) {
                    json = response.json
                    // mNext changes only when a body was received, so a failed call keeps the
                    // previous link.
                    if (response.next != null) {
                        mNext = response.next
                    } else {
                        mNext = ""
                    }
                }
            } else {
                val response = Networking.getWebServiceCall(preferences.baseUrl + MastodonAPI.ACCOUNT + midAccount +
                        mTypeRequest, preferences.accessToken)
                if (response != null && response.json != null) {
                    json = response.json
                    if (response.next != null) {
                        mNext = response.next
                    } else {
                        mNext = ""
                    }
                }
            }
            return json
        }

        override fun onPostExecute(result: String?) {
            // An empty body is treated as a failure, the same as null.
            if (result != null && result.isNotEmpty()) {
                val accounts = GlobalParser.accountsParseJSON(result)
                if (accounts != null) {
                    mAdapter.addAll(accounts)
                }
                // Set even when parsing returns null, which lets scrolling retry.
                loading = true
            } else {
                Toast.makeText(this@UsersListActivity,
                        this@UsersListActivity.getString(R.string.failed_action),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        val TYPE_REQUEST = "type_request"
        /**
         * Fetching starts once the scroll position comes within this many items of the end of the
         * loaded list.
         */
        internal val NB_ITEM_BEFORE_REFRESH = 10
    }
}
