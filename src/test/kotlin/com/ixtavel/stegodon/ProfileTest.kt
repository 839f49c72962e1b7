/*
 * Exercises the profile, follow and block screens against the stub instance, setting up server
 * state with direct API calls made as other users. Each test first goes through home(), which
 * starts the stub, signs in as alice and waits for the home screen, so the stub exists before any
 * api call. openBob opens the profile for account id "2", and followItem reads the toolbar's
 * follow entry, whose title shows the relationship. The last test grows the stub's user list from
 * a temporary seed file so that the follower list needs more than one page.
 */
package com.ixtavel.stegodon

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.presentation.feature.account.BlockedAccountActivity
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.userlist.UsersListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    /**
     * The order matters: the stub must run and alice must be signed in before launch, or the home
     * screen has nothing to load.
     */
    private fun home() = driver.apply { startStub(); signIn("alice"); launch(); waitFor { current is HomeActivity } }

    /**
     * The account id goes in as a String extra. The wait for a visible follow item lets later menu
     * taps act on an item that is shown.
     */
    private fun openBob() = driver.open(Intent(driver.app, ProfilActivity::class.java).putExtra("id_account", "2"))
        .waitFor { followItem().isVisible }

    private fun followItem() = driver.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_follow)

    private fun text(id: Int) = driver.view<TextView>(id).text.toString()

    @Test
    fun ownProfileShowsHeaderNoteCountsTabsAndOwnToots() {
        home()
        // Alice follows one account while bob and carol follow her, so her profile should read 1
        // followed and 2 followers. Bob's status checks that only alice's own toots show on her
        // Toots tab.
        driver.api("alice", "POST", "/api/v1/accounts/2/follow")
        driver.api("bob", "POST", "/api/v1/accounts/1/follow")
        driver.api("carol", "POST", "/api/v1/accounts/1/follow")
        driver.api("alice", "POST", "/api/v1/statuses", "status=Alice+here")
        driver.api("bob", "POST", "/api/v1/statuses", "status=Bob+here")
        driver.click(R.id.profilLayout).waitFor { driver.texts(R.id.textViewContent).isNotEmpty() }
        assertEquals("Alice Liddell", text(R.id.textViewName))
        assertEquals("Writes about birds and trains.", text(R.id.textViewNote).trim())
        assertEquals("1", text(R.id.textViewNbFollow))
        assertEquals("2", text(R.id.textViewNbFollower))
        val tabs = driver.view<TabLayout>(R.id.tabLayout)
        // The tab titles are read in order from index 0 to tabCount - 1.
        assertEquals(listOf("Toots", "Favourites", "Notifications"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("Alice here"), driver.texts(R.id.textViewContent).map { it.trim() })
    }

    @Test
    fun followItemTogglesWithTheStubsRelationship() {
        home()
        openBob()
        assertEquals("Follow", followItem().title)
        driver.menu(R.id.action_follow).waitFor { followItem().title == "Unfollow" }
        // The relationship is read back from the stub as alice, so the test checks server state,
        // not just the changed menu title.
        assertTrue(driver.api("alice", "GET", "/api/v1/accounts/relationships?id=2").contains("\"following\":true"))
        driver.menu(R.id.action_follow).waitFor { followItem().title == "Follow" }
        assertTrue(driver.api("alice", "GET", "/api/v1/accounts/relationships?id=2").contains("\"following\":false"))
    }

    @Test
    fun blockFromProfileThenUnblockFromTheBlockedList() {
        home()
        openBob().menu(R.id.action_block)
        driver.waitFor { driver.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_block).title == "Unblock" }
        // Drawer item 2 leads to the blocked-accounts list, and the block from the profile must
        // already show there.
        driver.back().item(R.id.leftDrawer, 2).waitFor { driver.texts(R.id.textViewName).contains("Bob Builder") }
        assertTrue(driver.current is BlockedAccountActivity)
        // a second tap while the row goes away
        driver.view<View>(R.id.ImageViewBlockAction).run { performClick(); performClick() }
        // The wait ends only when the stub's block list is the empty JSON array "[]", even after
        // the double tap.
        driver.settle().waitFor { driver.api("alice", "GET", "/api/v1/blocks") == "[]" }
        assertFalse(driver.texts(R.id.textViewName).contains("Bob Builder"))
    }

    @Test
    fun unblockingOnTheProfileEmptiesTheBlockedListOnReturn() {
        home()
        driver.api("alice", "POST", "/api/v1/accounts/2/block")
        driver.item(R.id.leftDrawer, 2).waitFor { driver.texts(R.id.textViewName).contains("Bob Builder") }
        driver.click(R.id.card_view).waitFor { followItem().isVisible }
        // Unblocking from a profile opened off the blocked list; after back, that list must reload
        // and show no rows.
        driver.menu(R.id.action_block).waitFor { driver.api("alice", "GET", "/api/v1/blocks") == "[]" }
        driver.back().waitFor { driver.current is BlockedAccountActivity && driver.texts(R.id.textViewName).isEmpty() }
    }

    @Test
    fun followerListPagesByLinkAndOpensAProfile() {
        // The seed JSON is copied to a temp file, with users u4 to u26 spliced in before its
        // closing "]\n}". The stub.users property points at that copy only while home() starts the
        // stub, and the finally block restores the original path for later tests.
        val users = File.createTempFile("users", ".json").apply { deleteOnExit() }
        val seedPath = System.getProperty("stub.users")
        val seed = File(seedPath).readText()
        users.writeText(seed.replace("]\n}", (4..26).joinToString("") {
            ",{\"username\": \"u$it\", \"password\": \"p\", \"display_name\": \"User $it\", \"note\": \"\"," +
                " \"avatar\": \"/avatars/u$it.png\", \"header\": \"/headers/u$it.png\", \"color\": \"#808080\"}"
        } + "]\n}"))
        System.setProperty("stub.users", users.path)
        try { home() } finally { System.setProperty("stub.users", seedPath) }
        (listOf("bob", "carol") + (4..26).map { "u$it" }).forEach { driver.api(it, "POST", "/api/v1/accounts/1/follow") }
        driver.click(R.id.profilLayout).waitFor { text(R.id.textViewNbFollower) == "25" }
        driver.click(R.id.textViewNbFollower)
        val list = { driver.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount }
        // The first page holds 20 rows, and the next page should add the remaining 5.
        driver.waitFor { driver.current is UsersListActivity && list() == 20 }
        // the next page fails once, then loads on the next scroll
        val token = Preferences(driver.app).accessToken
        // With the token set to "expired", the scroll's page request fails. The real token is put
        // back right after, so only that one request fails.
        Preferences(driver.app).accessToken = "expired"
        driver.scrollToEnd(R.id.recyclerView)
        Preferences(driver.app).accessToken = token
        // Scrolling up 300 pixels first makes the next scrollToEnd a fresh scroll that reaches the
        // end again and retries the page.
        driver.view<RecyclerView>(R.id.recyclerView).scrollBy(0, -300)
        driver.scrollToEnd(R.id.recyclerView).waitFor { list() == 25 }
        // A further scroll at the end must not append anything, and recreating the activity must
        // keep all 25 rows.
        driver.settle().scrollToEnd(R.id.recyclerView)
        assertEquals(25, list())
        assertEquals(25, driver.recreate().let { list() })
        driver.view<RecyclerView>(R.id.recyclerView).scrollToPosition(24)
        // scrollToPosition(24) brings the last rows into view, and the click goes to the card
        // whose name is Bob Builder.
        driver.settle(300).click(R.id.card_view, driver.texts(R.id.textViewName).indexOf("Bob Builder"))
        driver.waitFor { driver.current is ProfilActivity && text(R.id.textViewName) == "Bob Builder" }
    }
}
