/*
 * Runs a search against the server's search endpoint and hands the JSON result to two listeners,
 * one for accounts and one for hashtags. onCreate builds a two-tab pager and then passes the
 * launching intent to handleSearch. Typed text, submitted queries and search intents each start a
 * SearchAsyncTask, which fetches on a background thread and parses the reply in onPostExecute on
 * the main thread. Results reach the tab contents only through listeners held in the companion
 * object. Those listeners must be registered through the setters before a search finishes, or the
 * `!!` in the getters throws.
 */
package com.ixtavel.stegodon.activity

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.SwipePagerAdapter
import com.ixtavel.stegodon.entity.Account
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.entity.ResponseAPI
import com.ixtavel.stegodon.listener.SearchAccountListener
import com.ixtavel.stegodon.listener.SearchHashTagListener
import com.ixtavel.stegodon.provider.SuggestionProvider
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

class SearchActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    private var searchView: SearchView? = null
    private var mSearchMenuItem: MenuItem? = null

    private var mContext: Context = this
    private lateinit var textTitle: TextView

    private lateinit var mViewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    /**
     * Returns the account listener stored in the companion object; throws if
     * setmSearchAccountListener has not been called yet.
     */
    fun getmSearchAccountListener(): SearchAccountListener {
        return mSearchAccountListener!!
    }

    /**
     * Same as the account getter, but for hashtag results.
     */
    fun getmSearchHashTagListener(): SearchHashTagListener {
        return mSearchHashTagListener!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        textTitle = toolbar.findViewById(R.id.title_text)
        if (null != supportActionBar) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.title = ""
        }

        tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        mViewPager = findViewById(R.id.pager)

        // Set up the ViewPager with the sections adapter.
        mViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        val mSwipePagerAdapter: SwipePagerAdapter = SwipePagerAdapter(getSupportFragmentManager())
        mViewPager.setAdapter(mSwipePagerAdapter)
        tabLayout.setupWithViewPager(mViewPager)

        var listCategories: ArrayList<Category> = ArrayList<Category>()

        // One tab for account results and one for hashtag results
        var categorySearchAccount = Category()
        categorySearchAccount.id = "1"
        categorySearchAccount.name = getString(R.string.accounts)
        categorySearchAccount.position = 1
        categorySearchAccount.type = 4
        listCategories.add(categorySearchAccount)
        var categorySearchHashTag = Category()
        categorySearchHashTag.id = "2"
        categorySearchHashTag.name = getString(R.string.hashtags)
        categorySearchHashTag.position = 2
        categorySearchHashTag.type = 5
        listCategories.add(categorySearchHashTag)

        // Categories are added by index, so accounts becomes page 0 and hashtags page 1, and
        // setCurrentItem(0) shows the accounts tab first.
        var i = 0
        while (i < listCategories.size) {
            mSwipePagerAdapter.add(i, listCategories.get(i))
            i++
        }
        mViewPager.setCurrentItem(0)

        // Runs after the pager is built, so an activity started by a search intent queries at
        // once; the results still need the companion listeners to be set.
        handleSearch(intent)

        // Obtain the shared Tracker instance.
        val application = getApplication() as StegodonApplication
        val mTracker: Tracker = application.getDefaultTracker()
        mTracker.setScreenName("Search Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        mSearchMenuItem = menu.findItem(R.id.action_search)
        searchView = mSearchMenuItem?.actionView as SearchView
        val searchManager: SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.isSubmitButtonEnabled = false
        searchView?.setOnQueryTextListener(this)
        // Expands the search field as soon as the menu exists, so the user can type without
        // tapping the icon first.
        mSearchMenuItem!!.expandActionView()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so this exit animation replaces the default one; the Up button in
        // onOptionsItemSelected uses the same pair.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Each submission starts its own task; earlier tasks keep running and deliver their
        // results independently.
        SearchAsyncTask(query).execute()
        if (searchView != null) {
            searchView?.clearFocus()
        }

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSearch(intent)
    }

    /**
     * Only ACTION_SEARCH intents are handled. The query is saved to the recent-suggestions
     * provider so it appears in later suggestion lists. When called from onCreate, the menu may
     * not exist yet, so the safe call on mSearchMenuItem skips collapsing.
     */
    private fun handleSearch(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.getAction()) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            val suggestions: SearchRecentSuggestions =
                SearchRecentSuggestions(
                    this,
                    SuggestionProvider.AUTHORITY,
                    SuggestionProvider.MODE
                )
            suggestions.saveRecentQuery(query, null)
            SearchAsyncTask(query).execute()

            val actionBar: ActionBar? = supportActionBar
            if (actionBar != null) {
                mSearchMenuItem?.collapseActionView()
                textTitle.text = (query)
            }
        }
    }

    /**
     * Searches on every change once the text has at least two characters: "a" starts nothing,
     * while "ab" starts a task. Returning false leaves the SearchView's default handling in place.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        Log.d("Search", newText)
        if (newText == null)
            return false
        else if (newText.length > 1)
            SearchAsyncTask(newText).execute()

        return false
    }

    /**
     * One-shot task per query. The query is captured in the constructor, so the unused vararg urls
     * parameter is never read.
     */
    private inner class SearchAsyncTask(internal var mQuery: String) : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Builds the URL as base URL, search path, "?", the query parameter name, then the UTF-8
         * form-encoded query; for example, "a b" becomes "a+b". The stored access token is passed
         * along.
         */
        override fun doInBackground(vararg urls: String): String {
            val preferences = Preferences(mContext)
            val responseAPI: ResponseAPI? = Networking.getWebServiceCall(
                preferences.baseUrl + MastodonAPI.SEARCH_CONTENT + MastodonAPI.QUESTION_MARK + MastodonAPI.PARAM_QUERY + URLEncoder.encode(mQuery, "UTF-8"),
                preferences.accessToken)
            // An empty string stands for "no response or no body"; onPostExecute turns it into a
            // JSONException, so neither listener is called.
            var result = ""
            if (responseAPI != null && responseAPI.json != null) {
                result = responseAPI.json!!
            }
            return result
        }

        /**
         * optJSONArray returns null when a key is missing or is not an array, so the account and
         * hashtag sections are each delivered only when present. A parse error anywhere is caught
         * and logged, and skips any section not yet delivered.
         */
        override fun onPostExecute(result: String) {
            try {
                val jsonObject = JSONObject(result)
                val jsonArrayAccount = jsonObject.optJSONArray("accounts")
                val jsonArrayHashtag = jsonObject.optJSONArray("hashtags")
                if (null != jsonArrayAccount) {
                    // The account parser may return null; the listener is called only with a
                    // non-null list, which may be empty.
                    val listAccount: ArrayList<Account>? =
                        GlobalParser.accountsParseJSON(jsonArrayAccount.toString())
                    if (listAccount != null) {
                        getmSearchAccountListener().onSearchAccountResult(listAccount)
                    }
                }
                if (null != jsonArrayHashtag) {
                    val listHashTag: ArrayList<String> =
                        GlobalParser.hashtagsParseJSON(jsonArrayHashtag.toString())
                    getmSearchHashTagListener().onSearchHashTagResult(listHashTag)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Listener slots shared by every SearchActivity instance and kept past any one activity's
     * lifetime. A later setter call replaces the earlier listener.
     */
    companion object {
        private var mSearchAccountListener: SearchAccountListener? = null
        private var mSearchHashTagListener: SearchHashTagListener? = null

        fun setmSearchAccountListener(searchAccountListener: SearchAccountListener) {
            mSearchAccountListener = searchAccountListener
        }

        fun setmSearchHashTagListener(searchHashTagListener: SearchHashTagListener) {
            mSearchHashTagListener = searchHashTagListener
        }
    }
}
