/*
 * Sets up the home screen: a ViewPager of category tabs loaded from the local database, a
 * navigation drawer with its toggle, a floating button and profile header that open other screens,
 * and a background credential check. onCreate reads the categories through ListHomeDataSource and
 * passes them to createCategory, which onActivityResult calls again when a new category list comes
 * back. The drawer toggle is synced in onPostCreate and consulted first in onOptionsItemSelected,
 * so the home icon opens the drawer. VerifyCredentialAsyncTask fetches the account in the
 * background, stores its id, avatar and name in Preferences, and fills the drawer header on the
 * main thread; the profile click later reads that stored id.
 */
package com.ixtavel.stegodon.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.adapter.SwipePagerAdapter
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.ListHomeDataSource
import com.ixtavel.stegodon.entity.Account
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.listener.DrawerItemClickListener
import com.ixtavel.stegodon.utils.Emojione
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.ixtavel.stegodon.utils.RoundedCornersTransform
import com.squareup.picasso.Picasso

class HomeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate, which runs before onPostCreate and onOptionsItemSelected read it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onPause checks it before collapsing.
     */
    private var mSearchMenuItem: MenuItem? = null
    private lateinit var mViewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tabLayout = findViewById(R.id.tab_layout)
        mViewPager = findViewById(R.id.pager)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawerRelative = findViewById<RelativeLayout>(R.id.relativeDrawer)
        val mDrawerList = findViewById<ListView>(R.id.left_drawer)
        val mProfilLayout = findViewById<RelativeLayout>(R.id.profilLayout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val createToot = findViewById<FloatingActionButton>(R.id.createToot)


        // Fixed at 0, so the pager always opens on the first category.
        val lastTab = 0
        val listHomeDataSource = ListHomeDataSource(DatabaseHelper.getHelper(this))
        val listCategories = listHomeDataSource.findAll()

        setSupportActionBar(toolbar)
        mProfilLayout.setOnClickListener(this)
        createToot.setOnClickListener(this)

        // The tabs are built before the page-change listener is added and the start page is
        // selected below.
        createCategory(lastTab, listCategories)


        /** ADD LISTENER OF PAGE  */
        mViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        // Passing false jumps straight to the page without the smooth-scroll animation.
        mViewPager.setCurrentItem(lastTab, false)


        /** CREATE MENU DRAWER OBJECT  */
        val arrayMenuDrawer = resources.getStringArray(R.array.arrayMenuDrawer)

        val adapter = ArrayAdapter(this, R.layout.drawer_list_item, arrayMenuDrawer)
        mDrawerList.adapter = adapter
        mDrawerList.onItemClickListener = DrawerItemClickListener(drawerLayout, drawerRelative, mDrawerList, this)
        /** Init menu drawer  */
        mDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state  */
            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so the
                // menu is rebuilt and mSearchMenuItem is reassigned whenever the drawer settles.
                invalidateOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state  */
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
            }
        }
        drawerLayout.addDrawerListener(mDrawerToggle)

        // Together with the toggle, this shows the home icon that opens and closes the drawer.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The task gets the activity as its context; its result is applied in onPostExecute on the
        // main thread.
        val verifyCredentialAsyncTask = VerifyCredentialAsyncTask(this)
        verifyCredentialAsyncTask.execute()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState()
    }


    /**
     * Menu
     * ------------------------------------------------------- */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        mSearchMenuItem = menu.findItem(R.id.action_search)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Rebuilds the tabs only for this request code with ConfigHomeActivity's result code and
        // non-null data; any other result is ignored.
        if (requestCode == REQUEST_ACTIVITY_CODE && resultCode == ConfigHomeActivity.RESULT_CODE && data != null) {
            val listCategories = data.getSerializableExtra(ConfigHomeActivity.EXTRA_LIST) as MutableList<Category>
            // Keeps the current tab index, so a user on tab 2 lands on index 2 of the rebuilt
            // pager.
            createCategory(mViewPager.currentItem, listCategories)
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onPause() {
        if (mSearchMenuItem != null)
            // Collapses an expanded search view so it is not left open when the screen returns.
            mSearchMenuItem!!.collapseActionView()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the home icon click itself and returns true, which stops further
        // handling.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true

        when (item.itemId) {
            R.id.action_search -> {
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)

                // Must follow startActivity to set the slide animation for this launch.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Private methods
     * ------------------------------------------------------- */

    /**
     * Rebuilds the pager tabs from the given categories and selects a tab.
     */
    private fun createCategory(lastTabId: Int, listCategories: List<Category>) {
        // A new adapter replaces the old one on every call, and setupWithViewPager regenerates the
        // tabs from it.
        val mSwipePagerAdapter = SwipePagerAdapter(supportFragmentManager)
        mViewPager.adapter = mSwipePagerAdapter
        tabLayout.setupWithViewPager(mViewPager)

        val numTabs = listCategories.size
        // For 3 categories this adds indices 0, 1 and 2; an empty list gives the range 0..-1, so
        // nothing is added.
        for (i in 0..numTabs - 1) {
            val category = listCategories[i]
            mSwipePagerAdapter.add(i, category)
        }
        // ViewPager clamps an index past the last page to the last page.
        mViewPager.setCurrentItem(lastTabId)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.createToot -> {
                val createTootIntent = Intent(this, CreateTootActivity::class.java)
                startActivity(createTootIntent)
            }

            R.id.profilLayout -> {
                val intentProfil = Intent(this, ProfilActivity::class.java)
                val preferences = Preferences(this)
                // The id comes from Preferences, where VerifyCredentialAsyncTask stores it after a
                // successful check.
                intentProfil.putExtra(ProfilActivity.ID_ACCOUNT, preferences.myAccountId)
                startActivity(intentProfil)
            }
        }
    }

    /**
     * Declared inner so onPostExecute can call the activity's findViewById.
     */
    inner class VerifyCredentialAsyncTask(private val mContext: Context) : AsyncTask<String, Void, Account?>() {

        /**
         * execute() passes no arguments; the URL and token come from Preferences instead. Returns
         * null when there is no response or no JSON, which makes onPostExecute show the failure
         * toast.
         */
        protected override fun doInBackground(vararg urls: String): Account? {
            val preferences = Preferences(mContext)
            // The request goes to the stored base URL joined with the verify-credentials path,
            // sent with the stored access token.
            val responseAPI = Networking.getWebServiceCall(preferences.baseUrl + MastodonAPI.ACCOUNT_VERIFY_CREDENTIALS, preferences.accessToken)
            var account: Account? = null
            if (responseAPI != null && responseAPI.json != null) {
                account = GlobalParser.AccountParseJSON(responseAPI.json!!)
            }
            return account
        }

        override fun onPostExecute(result: Account?) {
            if (result != null) {
                val preferences = Preferences(mContext)
                // Saved here so the profile click and other screens can use the account without
                // another request.
                preferences.myAccountId = result.id
                preferences.myAvatarUrl = result.avatar
                preferences.myName = result.localUsername

                val imageViewAvatar = findViewById<ImageView>(R.id.imageViewAvatar)
                val textViewName = findViewById<TextView>(R.id.textViewName)

                // The avatar is resized to 75x75, center-cropped, then given rounded corners
                // before it is shown in the drawer header.
                Picasso.with(mContext).load(result.avatar)
                        .resize(75, 75)
                        .centerCrop()
                        .transform(RoundedCornersTransform())
                        .into(imageViewAvatar)

                // Converts emoji shortnames in the username into Unicode characters for display.
                textViewName.text = Emojione.shortnameToUnicode(result.localUsername, false)
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {

        /**
         * Only results that come back with this request code are handled in onActivityResult.
         */
        val REQUEST_ACTIVITY_CODE = 100
    }


}
