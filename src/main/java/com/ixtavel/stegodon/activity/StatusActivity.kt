/*
 * Shows one status inside a single-column list together with the statuses around it in its
 * conversation. onCreate reads the Status passed in the intent, builds the adapter and starts
 * RequestStatusAsyncTask, which fetches the context JSON in the background with the stored base
 * URL and access token. On the main thread, onPostExecute parses the ancestors and descendants,
 * puts the opened status between them, hands the list to the adapter and scrolls to it. mStatus
 * and mLayoutParams are shared by onCreate and the task, so the task is started only after mStatus
 * has been set.
 */
package com.ixtavel.stegodon.activity

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.adapter.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences

class StatusActivity : AppCompatActivity() {
    companion object {
        val ID_STATUS = "id_status"
    }

    private var mStatus: Status? = null
    private var mAdapter: ListStatusRecyclerAdapter? = null
    private var mContext: Context = this
    /**
     * Kept as a field so that onPostExecute can scroll this same layout manager to the opened
     * status once the list has loaded.
     */
    val mLayoutParams = GridLayoutManager(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, because the framework throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_status)

        if (intent != null) {
            mStatus = intent.getSerializableExtra(ID_STATUS) as Status
        }

        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.layoutManager = mLayoutParams

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        val backButton = findViewById<ImageView>(R.id.action_home)
        backButton
                .setOnClickListener { finish() }

        // With no status, no adapter is set and no request is made, so the list stays empty.
        if (mStatus != null) {
            mAdapter = ListStatusRecyclerAdapter(this, (mStatus!!.id))
            mRecyclerView.adapter = mAdapter
            val requestStatusAsyncTask = RequestStatusAsyncTask()
            requestStatusAsyncTask.execute()
        }
    }

    private inner class RequestStatusAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg urls: String): String? {
            var json: String? = null
            val preferences = Preferences(mContext)
            // The URL is the base URL, then STATUS, then the status id, then CONTENT. A missing
            // response or body gives null, which onPostExecute reports with a toast.
            val response = Networking.getWebServiceCall(preferences.baseUrl + MastodonAPI.STATUS + mStatus!!.id +
                    MastodonAPI.CONTENT, preferences.accessToken)
            if (response != null && response.json != null)
                json = response.json
            return json
        }

        override fun onPostExecute(result: String?) {
            val statuses = ArrayList<Status>()
            val position: Int
            if (result != null) {
                val statusContext = GlobalParser.statusContextParseJSON(result)
                if (statusContext.ancestors != null) statuses.addAll(statusContext.ancestors as MutableList<Status>)
                // The opened status is inserted only when both lists are present, at the index
                // equal to the ancestor count. For example, with 3 ancestors it lands at index 3
                // and the list scrolls to 3. Otherwise the list scrolls to 0 and the opened status
                // is not added.
                if (statusContext.descendants != null && statusContext.ancestors != null) {
                    position = statuses.size
                    statuses.add(mStatus!!)
                } else {
                    position = 0
                }
                if (statusContext.descendants != null) statuses.addAll(statusContext.descendants as MutableList<Status>)
                mAdapter?.addAll(statuses)
                mLayoutParams.scrollToPosition(position)
            } else {
                Toast.makeText(mContext,
                        mContext.getString(R.string.failed_action),
                        Toast.LENGTH_LONG).show()
            }
        }
    }
}
