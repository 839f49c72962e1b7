/*
 * Hosts a two-tab pager, accounts first and hashtags second, and a search field in the toolbar;
 * every query is handed to the view model's search. Queries come from typing, from submitting, or
 * from ACTION_SEARCH intents delivered to onCreate or onNewIntent. handleSearch saves intent
 * queries as recent suggestions and shows the query as the toolbar title. The search menu item
 * exists only after onCreateOptionsMenu, so code that touches it uses safe calls.
 */
package com.ixtavel.stegodon.presentation.feature.search

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.data.provider.SuggestionProvider
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.CategoryTypeEnum
import com.ixtavel.stegodon.presentation.adapter.SwipePagerAdapter
import com.google.android.gms.analytics.HitBuilders
import com.google.android.material.tabs.TabLayout

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Registers itself on the SearchView in onCreateOptionsMenu, so typing and submitting reach the
 * two query callbacks below.
 */
class SearchActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    /**
     * Koin resolves the view model and keeps it for this activity's lifetime.
     */
    private val viewModel: SearchViewModel by viewModel()
    /**
     * Stays null until onCreateOptionsMenu inflates the menu.
     */
    private var mSearchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById(R.id.toolbar))
        initView()
        initEvents()

        // Opens on the accounts page, index 0.
        findViewById<ViewPager>(R.id.pager).currentItem = 0
        // Handles the launching intent, so a search started from outside runs at once.
        handleSearch(intent)

        // Reports a screen view to the analytics tracker held by the application.
        val t = (application as StegodonApplication).defaultTracker
        t.setScreenName("Search Activity")
        t.send(HitBuilders.ScreenViewBuilder().build())
    }

    private fun initView() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle("")

        val swipePagerAdapter = SwipePagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.pager).adapter = swipePagerAdapter
        // The tabs take their titles from the adapter's pages.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.pager))

        // Page order is fixed here: accounts at index 0, hashtags at index 1.
        var c = Category("1", getString(R.string.accounts), null, 1, CategoryTypeEnum.ACCOUNT.type)
        swipePagerAdapter.add(0, c)
        c = Category("2", getString(R.string.hashtags), null, 2, CategoryTypeEnum.HASH_TAG.type)
        swipePagerAdapter.add(1, c)
    }

    private fun initEvents() {

        // Moves the tab indicator whenever the user swipes between pages.
        findViewById<ViewPager>(R.id.pager)
                .addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById(R.id.tabLayout)))

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.search_menu, menu)
        mSearchMenuItem = menu.findItem(R.id.action_search)

        searchView = (mSearchMenuItem?.actionView as SearchView)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Searchable info for this activity lets submitted queries come back as ACTION_SEARCH
        // intents, which handleSearch reads.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.isSubmitButtonEnabled = false
        searchView?.setOnQueryTextListener(this)

        // Shows the search field already open when the screen appears.
        mSearchMenuItem?.expandActionView()

        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the same slide-out transition as the toolbar's up button.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The up button finishes the activity just as back does.
        return if (id == android.R.id.home) {
            finish()
            overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returning false lets SearchView also launch its search intent, which handleSearch saves as a
     * recent suggestion.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        viewModel.search(query)
        searchView?.clearFocus()
        return false
    }

    /**
     * Search intents that reach a running instance arrive here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSearch(intent)
    }

    private fun handleSearch(intent: Intent) {
        // Any other action, such as a plain launch, leaves the lists untouched.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // Stores the query through SuggestionProvider so the SearchView can offer it again
            // later.
            val suggestions = SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE)
            suggestions.saveRecentQuery(query, null)
            viewModel.search(query!!)
            if (supportActionBar != null) {
                // The menu is not created yet when this runs from onCreate
                mSearchMenuItem?.collapseActionView()
                // Shows the query in the toolbar's own text view, since initView blanks the action
                // bar title.
                findViewById<TextView>(R.id.titleTv).text = query
            }
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        Log.d("Search", newText)
        // Searches only from two characters on: "a" is skipped and "ab" runs, so each later
        // keystroke starts a new request.
        if (newText != null && newText.length > 1) {
            viewModel.search(newText)
        }

        // Returning false leaves the SearchView's default handling in place.
        return false
    }
}
