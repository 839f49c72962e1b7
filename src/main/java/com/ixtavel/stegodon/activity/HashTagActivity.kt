/*
 * Shows the statuses for one hashtag in a single-column list that loads more pages as the user
 * scrolls. The hashtag comes from an intent extra or, when the intent carries a URI, from the text
 * after the redirect prefix. RequestStatusAsyncTask fetches a page in the background and hands the
 * parsed statuses to the adapter. The mNext and loading fields, shared by the scroll listener and
 * the task, decide which URL to request and keep a new request from starting while one is still
 * running.
 */
package com.ixtavel.stegodon.activity

import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders

class HashTagActivity : AppCompatActivity() {

    internal lateinit var mAdapter: ListStatusRecyclerAdapter
    /**
     * A grid with a span count of 1 lays items out as a plain vertical list, and the scroll
     * listener reads its child count and first visible position.
     */
    private var mLayoutParams = GridLayoutManager(this, 1)
    private var mHashtag: String? = null
    /**
     * Null means no page has been fetched yet, so the hashtag URL is built. Otherwise it holds the
     * next page URL, and an empty string marks the last page.
     */
    private var mNext: String? = null
    /**
     * Starts true so the first scroll can trigger a load. It is cleared when a request starts and
     * set again in onPostExecute.
     */
    private var loading = true
    internal var pastVisiblesItems: Int = 0
    internal var visibleItemCount: Int = 0
    internal var totalItemCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val textViewTitle = findViewById<TextView>(R.id.title)

        val backButton = findViewById<ImageView>(R.id.action_home)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayShowTitleEnabled(false)
        if (supportActionBar != null) supportActionBar!!.setDisplayShowHomeEnabled(false)

        backButton.setOnClickListener { finish() }


        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter = ListStatusRecyclerAdapter(this, null)
        if (intent != null) {
            mHashtag = intent.getStringExtra(STRING_HASHTAG)
            if (intent.data != null) {
                val uri = intent.data!!.toString()
                mHashtag = uri.substring(REDIRECT_URI.length)
            }
            textViewTitle.text = mHashtag
        }

        recyclerView.layoutManager = mLayoutParams
        recyclerView.adapter = mAdapter
        // Loads the next page when scrolling down close to the end of the list
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (dy > 0) {
                    visibleItemCount = mLayoutParams.childCount
                    totalItemCount = mLayoutParams.itemCount
                    pastVisiblesItems = mLayoutParams.findFirstVisibleItemPosition()

                    // An empty mNext means the last page has been loaded.
                    if (loading && mNext != "") {
                        // For example, with 5 children visible, the first visible position at 20
                        // and 35 items in total, 5 + 20 = 25 reaches 35 - 10, so the next page is
                        // requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount - NB_ITEM_BEFORE_REFRESH) {
                            loading = false
                            Log.v("...", "Last Item Wow !")
                            val testRequestAsyncTask = RequestStatusAsyncTask()
                            testRequestAsyncTask.execute()
                        }
                    }
                }
            }
        })


        // The first page is loaded right away because scrolling alone cannot start the first
        // request on an empty list.
        val testRequestAsyncTask = RequestStatusAsyncTask()
        testRequestAsyncTask.execute()

        val application = application as StegodonApplication
        val mTracker = application.defaultTracker
        mTracker.setScreenName("HashTag Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                // The activity is finished before returning false for the home item.
                return false
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    private inner class RequestStatusAsyncTask : AsyncTask<String, Void, String>() {

        /**
         * Both branches store the response's next link, or an empty string when there is none. If
         * the response or its JSON is null, mNext is left as it was and an empty string is
         * returned.
         */
        override fun doInBackground(vararg urls: String): String {
            var json = ""
            val preferences = Preferences(this@HashTagActivity)
            if (mNext != null) {
                val responseAPI = Networking.getWebServiceCall(mNext, preferences.accessToken)
                if (responseAPI != null && responseAPI.json != null) {
                    json = responseAPI.json!!
                    if (responseAPI.next != null) {
                        mNext = responseAPI.next
                    } else {
                        mNext = ""
                    }
                }
            } else {
                val responseAPI = Networking.getWebServiceCall(preferences.baseUrl + MastodonAPI.HASHTAG + mHashtag, preferences.accessToken)
                if (responseAPI != null && responseAPI.json != null) {
                    json = responseAPI.json!!
                    if (responseAPI.next != null) {
                        mNext = responseAPI.next
                    } else {
                        mNext = ""
                    }
                }
            }

            return json
        }

        /**
         * Runs on the main thread. An empty result adds nothing to the adapter, but loading is
         * still reset so a later scroll can try again.
         */
        override fun onPostExecute(json: String) {
            val statuses = ArrayList<Status>()
            if (json.length != 0) {
                statuses.addAll(GlobalParser.statusesParseJSON(json))
            }

            mAdapter!!.addAll(statuses)
            loading = true
        }
    }

    companion object {
        @JvmStatic
        val REDIRECT_URI = "stegodon://hashtag/"
        @JvmStatic
        val STRING_HASHTAG = "hashtag"

        /**
         * This is how many items from the end of the list the user must scroll to before the next
         * page is requested.
         */
        internal val NB_ITEM_BEFORE_REFRESH = 10
    }
}
