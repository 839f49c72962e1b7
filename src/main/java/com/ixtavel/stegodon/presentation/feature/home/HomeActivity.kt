/*
 * Runs the home screen: a toolbar with a navigation drawer, a tabbed pager of categories, a
 * profile header and a button to write a toot. onCreate builds the views and listeners, then asks
 * the injected HomeViewModel to verify credentials and fetch categories. The observers set up in
 * initObservers fill the profile header from the account LiveData and rebuild the pager whenever a
 * category list arrives. Drawer rows open the category settings, drafts, blocked accounts or a
 * logout dialog. Coming back from the category settings with its result code triggers a new fetch,
 * and currentItem keeps the selected tab across that rebuild.
 */
package com.ixtavel.stegodon.presentation.feature.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.Emojione
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.presentation.RoundedCornersTransform
import com.ixtavel.stegodon.presentation.adapter.SwipePagerAdapter
import com.ixtavel.stegodon.presentation.common.BaseActivity
import com.ixtavel.stegodon.presentation.feature.account.BlockedAccountActivity
import com.ixtavel.stegodon.presentation.feature.category.ConfigHomeActivity
import com.ixtavel.stegodon.presentation.feature.draft.DraftListActivity
import com.ixtavel.stegodon.presentation.feature.login.LoginActivity
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.search.SearchActivity
import com.ixtavel.stegodon.presentation.feature.toot.TootActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import org.koin.android.ext.android.inject

class HomeActivity : BaseActivity() {
    override val trackingLabel = "Home Activity"
    private val viewModel : HomeViewModel by inject()
    /**
     * Tab index that the category observer restores after rebuilding the pager. It starts at 0 and
     * changes only in onActivityResult.
     */
    private var currentItem : Int = 0
    private lateinit var mDrawerToggle: ActionBarDrawerToggle

    companion object {
        /**
         * Passed with startActivityForResult when opening ConfigHomeActivity. onActivityResult
         * matches it together with ConfigHomeActivity.RESULT_CODE.
         */
        const val REQUEST_ACTIVITY_CODE = 100
    }
    /**
     * Stays null until onCreateOptionsMenu inflates the menu, which is why onPause checks it
     * before use.
     */
    private var mSearchMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        initView()
        initEvents()
        // Neither call returns data here. Their results reach the screen only through the LiveData
        // observed in initObservers.
        viewModel.verifyCredential()
        viewModel.fetchCategories()
    }

    override fun initObservers() {
        // The header is updated even when the account is null. The toast then reports the failure.
        viewModel.account.observe(this, Observer<Account> { it ->
                Picasso.with(baseContext).load(it?.avatar).resize(75, 75).centerCrop().transform(
                    RoundedCornersTransform()
                ).into(findViewById<ImageView>(R.id.imageViewAvatar))
                findViewById<TextView>(R.id.textViewName).text =
                    Emojione.shortnameToUnicode(it?.localUsername, false)
                if (it == null) {
                    Toast.makeText(
                        this@HomeActivity,
                        baseContext.getString(R.string.failed_action),
                        Toast.LENGTH_LONG
                    ).show()
                }
        })

        // A new SwipePagerAdapter is made on each emission, so the pages from an earlier fetch are
        // replaced rather than merged. The tabs are bound to the pager before the categories are
        // added.
        viewModel.listCategories.observe(this, Observer<List<Category>> { it ->
            val adapter = SwipePagerAdapter(supportFragmentManager)
            findViewById<ViewPager>(R.id.pager).adapter = adapter
            findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.pager))
            it.forEachIndexed { index, category ->
                adapter.add(index, category)
            }
            // For example, if the user was on tab 2 before changing categories, currentItem is 2
            // and the rebuilt pager opens on tab 2 again.
            findViewById<ViewPager>(R.id.pager).currentItem = currentItem
        })
    }

    private fun initView() {
        // Keeps the tab indicator in step when the user swipes between pages.
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout)))
        findViewById<ViewPager>(R.id.pager).setCurrentItem(currentItem, false)
        val adapter = ArrayAdapter<String>(this, R.layout.drawer_list_item, this.resources
            .getStringArray(R.array.arrayMenuDrawer))
        findViewById<ListView>(R.id.leftDrawer).adapter = adapter
        // Both overrides call invalidateOptionsMenu, so the menu is rebuilt and mSearchMenuItem is
        // reassigned each time the drawer settles open or closed.
        mDrawerToggle = object : ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout)
                , R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                invalidateOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
            }
        }
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(mDrawerToggle)
        // Shows the home button, which mDrawerToggle uses to open and close the drawer.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun initEvents() {
        findViewById<RelativeLayout>(R.id.profilLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@HomeActivity, ProfilActivity::class.java)
                // If the account has not loaded or came back null, the extra carries no usable id.
                intent.putExtra("id_account", viewModel.account.value?.id)
                startActivity(intent)
            }
        })
        findViewById<FloatingActionButton>(R.id.createToot).setOnClickListener {
            val intent = Intent(this@HomeActivity, TootActivity::class.java)
            startActivity(intent)
        }
        findViewById<ListView>(R.id.leftDrawer).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int,
                                     id: Long) {
                // The drawer row position is handed to selectItem, which maps it to a destination.
                selectItem(position)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.home, menu)
        mSearchMenuItem = menu.findItem(R.id.action_search)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match. Any other result, such as a plain back from the settings screen,
        // leaves the categories as they are.
        if (requestCode == REQUEST_ACTIVITY_CODE && resultCode == ConfigHomeActivity.RESULT_CODE) {
            viewModel.fetchCategories()
            // Saves the tab shown now so the category observer can restore it after the refetched
            // list rebuilds the adapter.
            currentItem = findViewById<ViewPager>(R.id.pager).getCurrentItem()
        }
    }

    override fun onBackPressed() {
        // Back always finishes this activity directly and does not call the superclass handler.
        finish()
    }
    override fun onPause() {
        // Collapses an expanded search view, so it is not still open when the user returns.
        if (mSearchMenuItem != null) {
            mSearchMenuItem?.collapseActionView()
        }
        super.onPause()
    }

    private fun selectItem(position: Int) {
        // Positions follow the order of R.array.arrayMenuDrawer. A position above 3 opens nothing,
        // but the row is still checked and the drawer still closes.
        when (position) {
            0 -> startActivityForResult(Intent(this, ConfigHomeActivity::class.java),
                REQUEST_ACTIVITY_CODE)
            1 -> startActivity(Intent(this, DraftListActivity::class.java))
            2 -> startActivity(Intent(this, BlockedAccountActivity::class.java))
            // Logout happens only after the user confirms. The negative button has no listener, so
            // it just dismisses the dialog.
            3 -> AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(this.resources.getString(R.string.logout))
                    .setMessage(this.resources.getString(R.string.logout_confirm))
                    .setPositiveButton(this.resources.getString(R.string.yes),
                            object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            viewModel.logout()
                            val intent = Intent(this@HomeActivity, LoginActivity::class.java)
                            startActivity(intent)
                            // Finishing here removes the home screen from the back stack, so Back
                            // from the login screen cannot return to it.
                            finish()
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show()
        }
        // The drawer closed is relativeDrawer, the container around the list, and not the ListView
        // itself.
        findViewById<ListView>(R.id.leftDrawer).setItemChecked(position, true)
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<RelativeLayout>(R.id.relativeDrawer))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle gets the first chance, so the home button opens or closes the drawer before
        // any menu item is matched.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        when (item.getItemId()) {
            R.id.action_search -> {
                startActivity(Intent(this, SearchActivity::class.java))
                // Applies the slide animations to the switch to SearchActivity.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
