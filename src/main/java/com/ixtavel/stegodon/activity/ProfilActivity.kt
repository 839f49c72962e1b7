/*
 * Shows one account's profile, chosen by the account id in the launching intent, and lets the user
 * follow, block or mute that account. onCreate starts two background tasks. One fetches the
 * account and then fills the header, counts and swipe tabs. The other fetches the relationship and
 * reveals the matching menu actions. A menu tap flips the cached relationship and menu state at
 * once and posts the change, and that task's reply redraws the menu; the relationship is shared
 * through mRelationship.
 */
package com.ixtavel.stegodon.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.support.v4.view.ViewPager

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.SwipePagerAdapter
import com.ixtavel.stegodon.entity.Account
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.entity.Relationship
import com.ixtavel.stegodon.utils.CompatibilityUtils
import com.ixtavel.stegodon.utils.Emojione
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.ixtavel.stegodon.utils.RoundedCornersTransform
import com.google.android.gms.analytics.HitBuilders
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

/**
 * Serves as the click listener for the home action and the follow-count views, so onClick
 * dispatches on the view id.
 */
class ProfilActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created in onCreate; supplies the signed-in account id that decides the own-profile cases in
     * the menu and the tabs.
     */
    private var mPreferences: Preferences? = null
    /**
     * Id of the account shown; empty until onCreate reads it from the intent extra, and appended
     * to every API path built here.
     */
    private var midAccount = ""
    /**
     * The menu items stay null when the menu isn't inflated, which is the case on the user's own
     * profile, so every use goes through a null check.
     */
    private var mItemFollow: MenuItem? = null
    private var mItemBlock: MenuItem? = null
    private var mItemMute: MenuItem? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var imageViewAvatar: ImageView? = null
    private var imageBackground: ImageView? = null
    /**
     * Last relationship known for this account, written by GetUserRelationshipAsyncTask in the
     * background and edited in place by the menu handlers; null until the first reply arrives.
     */
    internal var mRelationship: Relationship? = null
    private var mContext: Context = this
    /**
     * Assigned in onCreate before any task starts, so createCategory can use it without a check.
     */
    private lateinit var tabLayout: TabLayout
    private var mViewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        mContext = this

        mPreferences = Preferences(mContext)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val action_home = findViewById<ImageView>(R.id.action_home)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar)
        collapsingToolbar?.setExpandedTitleColor(CompatibilityUtils.getColor(resources, R.color.colorTransparent))
        val textViewNbFollow = findViewById<TextView>(R.id.textViewFollow)
        val textViewNbFollower = findViewById<TextView>(R.id.textViewFollower)
        textViewNbFollower.setOnClickListener(this)
        textViewNbFollow.setOnClickListener(this)
        imageViewAvatar = findViewById(R.id.imageViewAvatar)
        imageBackground = findViewById(R.id.imageBackground)
        action_home.setOnClickListener(this)
        // The id must be read before the tasks below start, since both build their URLs from it.
        if (intent != null) {
            midAccount = intent.getStringExtra(ID_ACCOUNT)
        }

        tabLayout = findViewById(R.id.tab_layout)
        mViewPager = findViewById(R.id.pager)
        // Keeps the tab indicator in step with swipes; the link from tabs to pager is made later
        // in createCategory.
        mViewPager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        // The two requests run independently, so the account data and the relationship can arrive
        // in either order.
        GetUserAsyncTask(this).execute()
        // Account path, relationships segment, query separator and id-list parameter ending in
        // this account's id; this is the one URL the relationship task sends as a GET.
        val currentRelationShipCall = MastodonAPI.ACCOUNT_GET + MastodonAPI.ACCOUNT_RELATIONSHIPS + MastodonAPI.QUESTION_MARK + MastodonAPI.PARAM_ID_LIST + midAccount
        GetUserRelationshipAsyncTask(this, currentRelationShipCall).execute()

        val application = application as StegodonApplication
        val mTracker = application.defaultTracker
        // Records a screen view with the application's analytics tracker.
        mTracker.setScreenName("Profil Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    /**
     * Builds a new adapter on each call and fills it with the tabs for this account. The toots
     * path carries this account's id, while the favorites and notifications paths carry none. List
     * order and position fields differ: on the user's own profile the list is Toots (position 1),
     * Notifications (3), Favorites (2) at adapter indexes 0, 1 and 2; on anyone else's profile it
     * is Toots and Favorites at 0 and 1.
     */
    private fun createCategory(account: Account) {
        val mSwipePagerAdapter = SwipePagerAdapter(supportFragmentManager)
        mViewPager!!.adapter = mSwipePagerAdapter
        // Linked only once the adapter is set, so the tab strip is built from the adapter's pages.
        tabLayout.setupWithViewPager(mViewPager)
        val listCategories = ArrayList<Category>()
        var category = Category()
        category.id = "1"
        category.name = getString(R.string.toots)
        category.position = 1
        category.type = 1
        category.urlCall = MastodonAPI.ACCOUNT + account.id + MastodonAPI.STATUSES + MastodonAPI.QUESTION_MARK + MastodonAPI.PARAM_LOCAL_LIST + MastodonAPI.TRUE
        listCategories.add(category)
        category = Category()
        category.id = "2"
        category.name = getString(R.string.favorites)
        category.position = 2
        category.type = 3
        category.urlCall = MastodonAPI.FAVORITE_GET + MastodonAPI.QUESTION_MARK + MastodonAPI.PARAM_LOCAL_LIST + MastodonAPI.TRUE
        // Notifications tab only on the user's own profile, placed before favorites
        if (mPreferences?.getMyAccountId()==midAccount)
        {
            val categoryUserNotifs = Category()
            categoryUserNotifs.id = "3"
            categoryUserNotifs.name = getString(R.string.notifications)
            categoryUserNotifs.position = 3
            categoryUserNotifs.type = 2
            categoryUserNotifs.urlCall = MastodonAPI.NOTIFICATION + MastodonAPI.QUESTION_MARK + MastodonAPI.PARAM_LOCAL_LIST + MastodonAPI.TRUE
            listCategories.add(categoryUserNotifs)
        }
        // Favorites is added after the optional notifications tab, so its adapter index is 1 or 2.
        listCategories.add(category)
        // The adapter receives each category at its list index, not at its position field.
        for (i in 0..(listCategories.size - 1)) {
            mSwipePagerAdapter.add(i, listCategories[i])
        }
        // Opens on the first tab, Toots.
        mViewPager?.run {
            currentItem = 0
        }
    }

    /**
     * Inflates the follow, block and mute actions only on another user's profile, all hidden until
     * a relationship arrives; returning true shows the menu even when nothing was inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (mPreferences?.getMyAccountId() != midAccount) {
            menuInflater.inflate(R.menu.profil, menu)
            mItemFollow = menu.findItem(R.id.action_follow)
            mItemFollow?.isVisible = false
            mItemBlock = menu.findItem(R.id.action_block)
            mItemBlock?.isVisible = false
            mItemMute = menu.findItem(R.id.action_mute)
            mItemMute?.isVisible = false
        }
        return true
    }

    /**
     * Each action reads the cached relationship, flips the icon, title and cached flag at once,
     * and posts the opposite action to the server. The URL is the account path plus this id plus
     * the matching suffix, so a follow tap while already following sends the unfollow suffix. With
     * no relationship cached, the tap does nothing but is still reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_follow) {
            mRelationship?.let {
                var callAPI = MastodonAPI.ACCOUNT_GET + midAccount
                if (it.following) {
                    mItemFollow?.setIcon(R.drawable.ic_follow)
                    callAPI += MastodonAPI.ACCOUNT_UNFOLLOW
                    // The request starts before the cache changes; its reply redraws the menu from
                    // the server's state in onPostExecute.
                    GetUserRelationshipAsyncTask(mContext, callAPI).execute()
                    mRelationship?.following = false
                    mItemFollow?.setTitle(R.string.follow)
                } else {
                    mItemFollow?.setIcon(R.drawable.ic_follow_selected)
                    callAPI += MastodonAPI.ACCOUNT_FOLLOW
                    GetUserRelationshipAsyncTask(mContext, callAPI).execute()
                    mRelationship?.following = true
                    mItemFollow?.setTitle(R.string.unfollow)
                }
            }
            return true
        } else if (id == R.id.action_block) {
            mRelationship?.let {
                var callAPI = MastodonAPI.ACCOUNT_GET + midAccount
                if (it.blocking) {
                    mItemBlock?.setIcon(R.drawable.ic_block)
                    callAPI += MastodonAPI.ACCOUNT_UNBLOCK
                    GetUserRelationshipAsyncTask(mContext, callAPI).execute()
                    mRelationship?.blocking = false
                    mItemBlock?.setTitle(R.string.block)
                } else {
                    mItemBlock?.setIcon(R.drawable.ic_block_selected)
                    callAPI += MastodonAPI.ACCOUNT_BLOCK
                    GetUserRelationshipAsyncTask(mContext, callAPI).execute()
                    mRelationship?.blocking = true
                    mItemBlock?.setTitle(R.string.unblock)
                }
            }
            return true
        } else if (id == R.id.action_mute) {
            if (mRelationship != null) {
                var callAPI = MastodonAPI.ACCOUNT_GET + midAccount
                if (mRelationship!!.muting) {
                    mItemMute?.setIcon(R.drawable.ic_mute)
                    callAPI += MastodonAPI.ACCOUNT_UNMUTE
                    GetUserRelationshipAsyncTask(mContext, callAPI).execute()
                    mRelationship?.muting = false
                    mItemMute?.setTitle(R.string.mute)
                } else {
                    mItemMute?.setIcon(R.drawable.ic_mute_selected)
                    callAPI += MastodonAPI.ACCOUNT_MUTE
                    GetUserRelationshipAsyncTask(mContext, callAPI).execute()
                    mRelationship?.muting = true
                    mItemMute?.setTitle(R.string.unmute)
                }
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Both the count views and their labels open the same list screen, passing this account id and
     * which list to request.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_home -> finish()
            R.id.textViewNbFollow, R.id.textViewFollow -> {
                val followListIntent = Intent(mContext, UsersListActivity::class.java)
                followListIntent.putExtra(ID_ACCOUNT, midAccount)
                followListIntent.putExtra(UsersListActivity.TYPE_REQUEST, MastodonAPI.ACCOUNT_FOLLOWING)
                startActivity(followListIntent)
            }
            R.id.textViewNbFollower, R.id.textViewFollower -> {
                val followerListIntent = Intent(mContext, UsersListActivity::class.java)
                followerListIntent.putExtra(ID_ACCOUNT, midAccount)
                followerListIntent.putExtra(UsersListActivity.TYPE_REQUEST, MastodonAPI.ACCOUNT_FOLLOWERS)
                startActivity(followerListIntent)
            }
        }
    }

    /**
     * Loads the account with a GET on the base URL plus the account path plus the id, signed with
     * the stored access token; the vararg urls are not read. It returns null when there is no
     * response or no JSON, and onPostExecute turns that into a failure toast.
     */
    inner class GetUserAsyncTask(private val mContext: Context) : AsyncTask<String, Void, Account>() {
        override fun doInBackground(vararg urls: String): Account? {
            val preferences = Preferences(mContext)
            val responseAPI = Networking.getWebServiceCall(preferences.getBaseUrl() + MastodonAPI.ACCOUNT_GET + midAccount,
                    preferences.getAccessToken())
            return if (responseAPI != null && responseAPI.json != null) {
                GlobalParser.AccountParseJSON(responseAPI.json!!)
            } else {
                null
            }
        }

        /**
         * Runs on the main thread and fills the whole profile header; the tabs are built here
         * because they need the account's id.
         */
        override fun onPostExecute(result: Account?) {
            if (result != null) {
                createCategory(result)
                mViewPager?.run {
                    // Jumps to the first tab without the scroll animation.
                    setCurrentItem(0, false)
                }
               // When the header is this placeholder path the background view is hidden, though
               // the header is still handed to Picasso below.
               if (result.header=="/headers/original/missing.png") {
                   imageBackground?.visibility = View.GONE
               }
                // The avatar is resized to 75 by 75, center-cropped and given rounded corners
                // before display.
                Picasso.with(mContext)
                        .load(result.avatar)
                        .resize(75, 75)
                        .centerCrop()
                        .transform(RoundedCornersTransform())
                        .into(imageViewAvatar)
                Picasso.with(mContext)
                        .load(result.header)
                        .into(imageBackground)


                val textViewName = this@ProfilActivity.findViewById<TextView>(R.id.textViewName)
                // Emoji shortnames in the display name become Unicode characters; the same text is
                // used for the toolbar title.
                textViewName.text = Emojione.shortnameToUnicode(result.displayName, false)
                val textViewNote = this@ProfilActivity.findViewById<TextView>(R.id.textViewNote)
                val noteStr = Emojione.shortnameToUnicode(result.note, false)
                // The note is converted from emoji shortnames first and then parsed as HTML, and
                // LinkMovementMethod makes its links tappable.
                textViewNote.text = CompatibilityUtils.fromHtml(noteStr)
                textViewNote.movementMethod = LinkMovementMethod.getInstance()
                collapsingToolbar?.title = Emojione.shortnameToUnicode(result.displayName, false)

                val textViewNbFollow = this@ProfilActivity.findViewById<TextView>(R.id.textViewNbFollow)
                val textViewNbFollower = this@ProfilActivity.findViewById<TextView>(R.id.textViewNbFollower)
                // The count views get the activity as listener, matching the label views set up in
                // onCreate.
                textViewNbFollower.setOnClickListener(this@ProfilActivity)
                textViewNbFollow.setOnClickListener(this@ProfilActivity)
                textViewNbFollow.text = result.followingCount
                textViewNbFollower.text = result.followersCount
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * One task type serves both the first lookup and the follow, block and mute actions, and the
     * URL chooses the mode. A URL containing the relationships segment is sent as a GET and parsed
     * as a list, and its first entry is kept. Any other URL is sent as a POST with an empty JSON
     * body and parsed as a single relationship.
     */
    inner class GetUserRelationshipAsyncTask(private val mContext: Context, private val mRelativeUrl: String) : AsyncTask<String, Void, Relationship>() {

        override fun doInBackground(vararg urls: String): Relationship? {
            var relationships: MutableList<Relationship> = arrayListOf()
            var relationship: Relationship? = null
            val preferences = Preferences(mContext)
            if (mRelativeUrl.contains(MastodonAPI.ACCOUNT_RELATIONSHIPS)) {
                val responseAPI = Networking.getWebServiceCall(preferences.getBaseUrl() + mRelativeUrl,
                        preferences.getAccessToken())
                if (responseAPI != null && responseAPI.json != null) {
                    val result = responseAPI.json!!
                    relationships = GlobalParser.relationshipsParseJSON(result)
                }
            } else {
                val json = JsonObject()
                val result = Networking.postWebServiceCall(preferences.getBaseUrl() + mRelativeUrl, json,
                        preferences.getAccessToken())
                if (result != null)
                    relationship = GlobalParser.relationshipParseJSON(result)
            }

            // An empty list, from a missing or empty reply, leaves relationship as it was, which
            // is null on the GET path.
            if (relationships.isNotEmpty())
                relationship = relationships[0]
            // Only this call's result is returned, so a failed call shows the toast even after a
            // relationship was loaded.
            if (relationship != null)
                // Only a non-null reply replaces the cache, so after a failed action the cache
                // keeps the value the menu handler set.
                mRelationship = relationship
            return relationship
        }

        /**
         * Redraws each inflated action from the returned relationship and makes it visible; items
         * left null on the user's own profile are skipped.
         */
        override fun onPostExecute(result: Relationship?) {
            if (result != null) {
                if (mItemFollow != null) {
                    if (result.following) {
                        mItemFollow?.setIcon(R.drawable.ic_follow_selected)
                        mItemFollow?.setTitle(R.string.unfollow)
                    } else {
                        mItemFollow?.setIcon(R.drawable.ic_follow)
                        mItemFollow?.setTitle(R.string.follow)
                    }
                    mItemFollow?.isVisible = true
                }
                if (mItemBlock != null) {
                    if (result.blocking) {
                        mItemBlock?.setIcon(R.drawable.ic_block_selected)
                        mItemBlock?.setTitle(R.string.unblock)
                    } else {
                        mItemBlock?.setIcon(R.drawable.ic_block)
                        mItemBlock?.setTitle(R.string.block)
                    }
                    mItemBlock?.isVisible = true
                }
                if (mItemMute != null) {
                    if (result.muting) {
                        mItemMute?.setIcon(R.drawable.ic_mute_selected)
                        mItemMute?.setTitle(R.string.unmute)
                    } else {
                        mItemMute?.setIcon(R.drawable.ic_mute)
                        mItemMute?.setTitle(R.string.mute)
                    }
                    mItemMute?.isVisible = true
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
        }

    }

    companion object {

        /**
         * Intent extra key for the account id, read in onCreate and passed on to the users list
         * screen.
         */
        val ID_ACCOUNT = "id_account"
    }


}
