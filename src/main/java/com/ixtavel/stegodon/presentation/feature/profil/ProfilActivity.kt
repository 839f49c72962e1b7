/*
 * Shows one account's profile, identified by an id read from the launching intent. It asks the
 * view model for the account and for the relationship with it, then fills the header and the tab
 * pager from the account LiveData and the options menu from the relationship LiveData. The follow,
 * block and mute menu appear only when the shown id differs from the view model's own user id.
 * Each menu action sends an action path through the same getUserRelationship call. The menu items
 * may be created before or after the first relationship value, so both paths update them.
 */
package com.ixtavel.stegodon.presentation.feature.profil

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.domain.Emojione
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.CategoryTypeEnum
import com.ixtavel.stegodon.domain.entity.Relationship
import com.ixtavel.stegodon.presentation.RoundedCornersTransform
import com.ixtavel.stegodon.presentation.adapter.SwipePagerAdapter
import com.ixtavel.stegodon.presentation.feature.userlist.UsersListActivity
import com.ixtavel.stegodon.utils.CompatibilityUtils
import com.google.android.gms.analytics.HitBuilders
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.ArrayList

class ProfilActivity : AppCompatActivity() {

    /**
     * Resolved through Koin on first access, so the view model is only looked up once the activity
     * is running.
     */
    private val viewModel: ProfilViewModel by lazy { getViewModel<ProfilViewModel>() }

    /**
     * Id of the displayed account; it is compared with viewModel.userIdAccount to tell the user's
     * own profile from another one, and it is put into every request path.
     */
    private var midAccount: String? = null

    /**
     * These stay null until onCreateOptionsMenu inflates the menu, and stay null on the user's own
     * profile, which is why every use goes through a safe call.
     */
    private var mItemFollow: MenuItem? = null
    private var mItemMute: MenuItem? = null
    private var mItemBlock: MenuItem? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_profile)
        if (intent != null) {
            midAccount = intent.getStringExtra(ID_ACCOUNT)
        }
        initView()
        initEvents()
        // Observers are registered before the two loads below are started.
        initObserver()
        viewModel.getUserAccount(midAccount)
        // The same view model method is later called with follow, block and mute paths from
        // onOptionsItemSelected.
        viewModel.getUserRelationship("/api/v1/accounts/relationships?id=" + midAccount)
        // Sends one analytics screen view each time the activity is created.
        val mTracker = (application as StegodonApplication).defaultTracker
        mTracker.setScreenName("Profil Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }


    private fun initView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).setExpandedTitleColor(ContextCompat.getColor(this, R.color.colorTransparent))
        // Keeps the selected tab in step when the user swipes the pager.
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout)))
    }

    private fun initEvents() {
        // The count and its label open the same list; the path suffix travels to UsersListActivity
        // as the type_request extra.
        findViewById<TextView>(R.id.textViewNbFollower).setOnClickListener { openUserList("/followers") }
        findViewById<TextView>(R.id.textViewFollower).setOnClickListener { openUserList("/followers") }
        findViewById<TextView>(R.id.textViewFollow).setOnClickListener { openUserList("/following") }
        findViewById<TextView>(R.id.textViewNbFollow).setOnClickListener { openUserList("/following") }
        (findViewById<ImageView>(R.id.backButton)).setOnClickListener { finish() }
    }


    private fun initObserver() {
        viewModel.account.observe(this, Observer{ updateProfil(it) })
        viewModel.relationship.observe(this, Observer{ updateRelationship(it) })
    }


    /**
     * Null emissions are ignored. Each non-null account rebuilds the tabs and jumps back to the
     * first page.
     */
    private fun updateProfil(account: Account?) {
        if (account != null) {
            createCategory(account)
            findViewById<ViewPager>(R.id.pager).setCurrentItem(0, false)
            // Hide the header image when the account has no custom header
            if (account.header == "/headers/original/missing.png") {
                // Only this default path hides the view; the header is still loaded into it below.
                findViewById<ImageView>(R.id.imageBackground)?.visibility = View.GONE
            }
            val picasso = Picasso.with(this)
            // The avatar is resized to 75 by 75, center-cropped, then given rounded corners.
            picasso.load(account.avatar).resize(75, 75).centerCrop().transform(RoundedCornersTransform()).into(findViewById<ImageView>(R.id.imageViewAvatar))
            picasso.load(account.header).into(findViewById<ImageView>(R.id.imageBackground))
            findViewById<TextView>(R.id.textViewName).text = Emojione.shortnameToUnicode(account.displayName, false)
            // Emoji shortnames are converted before the HTML is parsed, and the movement method
            // makes the parsed links tappable.
            findViewById<TextView>(R.id.textViewNote).text = CompatibilityUtils.fromHtml(Emojione.shortnameToUnicode(account.note, false))
            findViewById<TextView>(R.id.textViewNote).movementMethod = LinkMovementMethod.getInstance()
            findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title = Emojione.shortnameToUnicode(account.displayName, false)
            findViewById<TextView>(R.id.textViewNbFollow).text = account.followingCount
            findViewById<TextView>(R.id.textViewNbFollower).text = account.followersCount
        }
    }

    /**
     * Each flag selects the icon and title for the opposite action. For example, following true
     * gives the selected follow icon with the unfollow title. Nothing happens to items that are
     * still null.
     */
    private fun updateRelationship(relationship: Relationship?) {
        if(relationship != null) {
            if (relationship.following) {
                mItemFollow?.setIcon(R.drawable.ic_follow_selected)
                mItemFollow?.setTitle(R.string.unfollow)
            } else {
                mItemFollow?.setIcon(R.drawable.ic_follow)
                mItemFollow?.setTitle(R.string.follow)
            }
            mItemFollow?.isVisible = true
            if (relationship.blocking) {
                mItemBlock?.setIcon(R.drawable.ic_block_selected)
                mItemBlock?.setTitle(R.string.unblock)
            } else {
                mItemBlock?.setIcon(R.drawable.ic_block)
                mItemBlock?.setTitle(R.string.block)
            }
            mItemBlock?.isVisible = true
            if (relationship.muting) {
                mItemMute?.setIcon(R.drawable.ic_mute_selected)
                mItemMute?.setTitle(R.string.unmute)
            } else {
                mItemMute?.setIcon(R.drawable.ic_mute)
                mItemMute?.setTitle(R.string.mute)
            }
            mItemMute?.isVisible = true
        }
    }


    /**
     * A new adapter is attached on every call, and the tab layout is bound to the pager again so
     * the tabs match the new pages.
     */
    private fun createCategory(account : Account) {
        val viewPagerAdapter = SwipePagerAdapter(this.supportFragmentManager)
        findViewById<ViewPager>(R.id.pager).adapter = viewPagerAdapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.pager))

        val listCategory = ArrayList<Category>()

        listCategory.add(Category("1", getString(R.string.toots), "/api/v1/accounts/${account.id}/statuses?local=true", 1, CategoryTypeEnum.TIMELINE_HOME.type))
        listCategory.add(Category("2", getString(R.string.favorites),  "/api/v1/favourites?local=true", 2, CategoryTypeEnum.FAVOURITE.type))

        // Notifications tab only on the user's own profile
        if (viewModel.userIdAccount == midAccount) {
            listCategory.add(Category("3", getString(R.string.notifications), "/api/v1/notifications?local=true", 3, CategoryTypeEnum.NOTIFICATION.type))
        }
        // Pages are added at positions 0, 1 and optionally 2, in list order.
        for ((index, category) in listCategory.withIndex()) {
            viewPagerAdapter.add(index, category)
        }
        findViewById<ViewPager>(R.id.pager).currentItem = 0
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // On the user's own profile nothing is inflated, yet true is still returned.
        if (viewModel.userIdAccount != midAccount) {
            val inflater = menuInflater
            inflater.inflate(R.menu.profil, menu)
            mItemFollow = menu.findItem(R.id.action_follow)
            mItemBlock = menu.findItem(R.id.action_block)
            mItemMute = menu.findItem(R.id.action_mute)
            // Items stay hidden until the first relationship arrives, because their icon and title
            // depend on it; updateRelationship makes them visible, here too if it came first.
            mItemFollow?.isVisible = false
            mItemBlock?.isVisible = false
            mItemMute?.isVisible = false
            // Applies a relationship that arrived before the menu existed; when none has arrived,
            // the null value leaves the items hidden.
            updateRelationship(viewModel.relationship.value)
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_follow -> {
                // The current flag picks the inverse action. If no relationship has loaded yet,
                // the follow path is sent, and block and mute behave the same way.
                if (viewModel.relationship.value != null && viewModel.relationship.value!!.following) {
                    viewModel.getUserRelationship("/api/v1/accounts/$midAccount/unfollow")
                } else {
                    viewModel.getUserRelationship("/api/v1/accounts/$midAccount/follow")
                }; true}
            R.id.action_block -> {
                if (viewModel.relationship.value != null && viewModel.relationship.value!!.blocking) {
                    viewModel.getUserRelationship("/api/v1/accounts/$midAccount/unblock")
                } else {
                    viewModel.getUserRelationship("/api/v1/accounts/$midAccount/block")
                }; true}
            R.id.action_mute -> {
                if (viewModel.relationship.value != null && viewModel.relationship.value!!.muting) {
                    viewModel.getUserRelationship("/api/v1/accounts/$midAccount/unmute")
                } else {
                    viewModel.getUserRelationship("/api/v1/accounts/$midAccount/mute")
                }; true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Passes the same account id under ID_ACCOUNT, together with the list path suffix.
     */
    private fun openUserList(typeRequest :String) {
        val intent = Intent(this, UsersListActivity::class.java)
        intent.putExtra(ID_ACCOUNT, midAccount)
        intent.putExtra("type_request", typeRequest)
        startActivity(intent)
    }

    companion object {
        /**
         * Extra key used both to read the account id here and to pass it on to UsersListActivity.
         */
        const val ID_ACCOUNT = "id_account"
    }
}
