/*
 * Shows the accounts the user has blocked in a one-column list. Each time the screen resumes, an
 * AsyncTask fetches the block endpoint on a background thread using the stored base URL and access
 * token. Back on the main thread, it parses the JSON and replaces the adapter's contents. An empty
 * list shows a placeholder text, and a failed request shows a toast instead.
 */
package com.ixtavel.stegodon.activity

import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.adapter.ListAccountRecyclerAdapter
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences

class AccountBlockActivity : AppCompatActivity() {
    internal lateinit var mAdapter: ListAccountRecyclerAdapter
    private var loading = true
    /**
     * Pagination link from the last response, or an empty string when the server sent none. It
     * stays null until a request returns JSON, and it is written from the background thread in
     * doInBackground.
     */
    private var mNext: String? = null
    internal lateinit var textViewNoAccount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_user)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = getString(R.string.account_block)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        textViewNoAccount = findViewById(R.id.textViewNoAccount)
        val mLayoutManager = GridLayoutManager(this, 1)
        recyclerView.layoutManager = mLayoutManager

        mAdapter = ListAccountRecyclerAdapter(this, true)
        recyclerView.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // Loading in onResume rather than onCreate refetches the list every time the screen comes
        // back into view, so it reflects changes made while the screen was hidden.
        val requestAccountAsyncTask = RequestAccountAsyncTask()
        requestAccountAsyncTask.execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                // Returns false after finishing, so the home press is reported as not consumed
                // even though the screen closes.
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private inner class RequestAccountAsyncTask : AsyncTask<String, Void, String?>() {
        override fun doInBackground(vararg urls: String): String? {

            var result: String? = null

            val preferences = Preferences(this@AccountBlockActivity)
            val responseAPI = Networking.getWebServiceCall(preferences.baseUrl + MastodonAPI.BLOCK,
                    preferences.accessToken)

            // A null response or a null body leaves result null, which onPostExecute treats as a
            // failure and answers with a toast.
            if (responseAPI != null && responseAPI.json != null) {
                result = responseAPI.json!!
                if (responseAPI.next != null)
                    mNext = responseAPI.next
                else
                    mNext = ""
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            if (result != null && result.length != 0) {
                val accounts = GlobalParser.accountsParseJSON(result)

                // Clearing before adding replaces rather than appends, so repeated resumes do not
                // duplicate rows. An empty array such as [] parses to an empty list and shows the
                // no-account text.
                if (accounts == null || accounts.isEmpty()) {
                    mAdapter.clearData()
                    textViewNoAccount.visibility = View.VISIBLE
                } else {
                    mAdapter.clearData()
                    mAdapter.addAll(accounts)
                    textViewNoAccount.visibility = View.GONE
                }
                loading = true
            } else {
                Toast.makeText(this@AccountBlockActivity, getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
        }
    }
}
