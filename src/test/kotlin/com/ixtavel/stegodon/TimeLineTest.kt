/*
 * Tests the status lists against data set up through driver.api. Each test first posts, follows,
 * boosts or favourites as various users, then launches the app and waits until the list shows what
 * is expected. The helpers read the screen in two ways: the trimmed content texts, and the status
 * ids held by the first RecyclerView's adapter, in order. Taps are followed by settle() so that
 * queued work runs before the next check. The tests cover home paging and refresh, favourites
 * paging, the new-toots banner, refresh timers, boost and favourite toggles, and deleting one's
 * own status.
 */
package com.ixtavel.stegodon

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.EnumTypeCategory
import com.ixtavel.stegodon.domain.repository.CategoryRepository
import com.ixtavel.stegodon.presentation.feature.hashtag.HashTagActivity
import com.ixtavel.stegodon.presentation.feature.status.ListStatusRecyclerAdapter
import com.ixtavel.stegodon.presentation.feature.status.StatusActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeLineTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    /**
     * The body is a form, so text must already be URL-encoded (+ for a space, %23 for #). The id
     * is the first "id":"digits" in the reply, and !! fails the test if there is none.
     */
    private fun post(user: String, text: String, extra: String = "") =
        Regex("\"id\":\"(\\d+)\"").find(driver.api(user, "POST", "/api/v1/statuses", "status=$text$extra"))!!.groupValues[1]

    private fun contents() = driver.onScreen<TextView>(R.id.textViewContent).map { it.text.toString().trim() }
    /**
     * Only the first RecyclerView with that id on screen is read, and the cast fails unless it is
     * a status list.
     */
    private fun shownList() = driver.onScreen<RecyclerView>(R.id.recyclerView).first().adapter as ListStatusRecyclerAdapter
    private fun ids() = shownList().list.map { it.id }
    /**
     * Clicks the n-th view with that id, then settles. apply returns the driver, so a call such as
     * dialogItem can follow.
     */
    private fun tap(id: Int, n: Int = 0) = driver.apply { onScreen<View>(id)[n].performClick(); settle() }

    /**
     * A 100000 px scroll overshoots any of these lists; RecyclerView clamps it to the end, so the
     * last rows come into view.
     */
    private fun scrollToEnd() = driver.apply { onScreen<RecyclerView>(R.id.recyclerView).first().scrollBy(0, 100000); settle() }

    /**
     * follow takes account ids, because the follow path takes an id; the first test shows that "2"
     * brings bob's statuses, but not carol's, onto home.
     */
    private fun home(vararg follow: String): Driver {
        driver.startStub()
        driver.signIn("alice")
        for (u in follow) driver.api("alice", "POST", "/api/v1/accounts/$u/follow", "")
        return driver
    }

    @Test
    fun homeShowsFollowedStatusesWithBoostsWarningsAndTagLinks() {
        home("2")
        val carol = post("carol", "carol+here")
        val bob = post("bob", "hello+from+bob+%23birds")
        // carol's status with a content warning reaches home only through bob's boost that
        // follows.
        val cw = post("carol", "hidden+text", "&spoiler_text=Spoiler")
        driver.api("bob", "POST", "/api/v1/statuses/$cw/reblog", "")
        driver.launch().waitFor { contents().isNotEmpty() }
        // The warned boost shows no content until it is opened, so only bob's text is visible.
        assertEquals(listOf("hello from bob #birds"), contents())
        assertEquals(listOf("Bob Builder boosted"), driver.onScreen<TextView>(R.id.textViewAction).map { it.text.toString() })
        assertEquals(listOf("Spoiler"), driver.onScreen<TextView>(R.id.contentWarningText).map { it.text.toString() })
        tap(R.id.contentWarningButton)
        // The boost is newer than bob's post, so once opened its hidden text comes first.
        assertEquals(listOf("hidden text", "hello from bob #birds"), contents())

        // The tab at index 2 must hold exactly the three posted ids, newest first.
        driver.tab(R.id.tabLayout, 2).waitFor { ids().size == 3 }
        assertEquals(listOf(cw, bob, carol), ids())

        driver.link(R.id.textViewContent, "#birds")
        assertTrue(driver.current is HashTagActivity)
    }

    @Test
    fun scrollingLoadsOlderStatusesAndPullingBringsNewerOnTop() {
        home("2")
        // 25 posts are more than the 20 of the first load checked next, so the last 5 arrive only
        // with an older page.
        val posted = (1..25).map { post("bob", "toot+$it") }
        driver.launch().waitFor { ids().size == 20 }
        scrollToEnd().waitFor { ids().size == 25 }
        // Expects newest first, that is, the posting order reversed, with nothing repeated or
        // missing where the two pages meet.
        assertEquals(posted.reversed(), ids())

        val newer = post("bob", "fresh")
        // Back to the top first, because SwipeRefreshLayout starts a refresh only when its child
        // cannot scroll further up.
        driver.onScreen<RecyclerView>(R.id.recyclerView).first().scrollToPosition(0)
        driver.settle().pull(R.id.container).waitFor { ids().size == 26 }
        assertEquals(listOf(newer) + posted.reversed(), ids())
        assertEquals(View.VISIBLE, driver.onScreen<View>(R.id.newToot).single().visibility)
    }

    @Test
    fun theNewTootsBannerHidesQuietlyAfterTheScreenIsGone() {
        home("2")
        post("bob", "first")
        driver.launch().waitFor { contents().isNotEmpty() }
        post("bob", "newer")
        // Switching to tab 1 must load both posts, the newer one included, and show the banner.
        driver.tab(R.id.tabLayout, 1).waitFor { contents().size == 2 }
        assertEquals(View.VISIBLE, driver.onScreen<View>(R.id.newToot).single().visibility)
        driver.current.finish()
        driver.settle(100)
        // Runs the main looper 4 seconds ahead after the activity has finished, so delayed tasks
        // posted for the banner run with the screen gone; there is no assertion, and the test
        // fails only if one of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    /** Favourites of [n] statuses of bob's, with the tabs as configured to Favourites alone. */
    private fun favourites(n: Int): List<String> {
        // No follows; only alice's favourites of bob's posts matter here.
        home()
        val faved = (1..n).map { post("bob", "toot+$it") }
        faved.forEach { fave(it) }
        // Both settings are written before launch(), and runBlocking waits for the Category insert
        // to finish, so the first screen already reads them.
        Preferences(driver.app).isFirstLaunch = false
        val f = EnumTypeCategory.FAVORITE
        runBlocking { GlobalContext.get().koin.get<CategoryRepository>().insert(Category(f.id, "Favourites", f.urlCall, 1, f.type)) }
        return faved
    }

    private fun fave(id: String) = driver.api("alice", "POST", "/api/v1/statuses/$id/favourite", "")

    /**
     * Scrolls to the top and settles before pulling, because SwipeRefreshLayout refreshes only
     * when its child cannot scroll up.
     */
    private fun pullAtTop() = driver.apply { onScreen<RecyclerView>(R.id.recyclerView).first().scrollToPosition(0); settle().pull(R.id.container) }

    @Test
    fun favouritesPageByTheLinkHeader() {
        val faved = favourites(25)
        driver.launch().waitFor { ids().size == 20 }
        // a refresh with nothing newer keeps the older cursor, a page down the newer one
        driver.pull(R.id.container)
        scrollToEnd().waitFor { ids().size == 25 }
        assertEquals(faved.reversed(), ids())
        // A pull with nothing new must leave the 25 in place, with nothing added twice.
        pullAtTop()
        assertEquals(faved.reversed(), ids())
        // carol's new status is favourited after all 25, so the next refresh must put it above
        // them.
        val newer = post("carol", "new").also { fave(it) }
        pullAtTop().waitFor { ids().size == 26 }
        assertEquals(listOf(newer) + faved.reversed(), ids())
    }

    @Test
    fun aNewFavouriteComesOnTopOfAListShorterThanAPage() {
        // Three favourites fit in one page, so this covers a refresh on a list that never needed a
        // second page.
        val faved = favourites(3)
        driver.launch().waitFor { ids().size == 3 }
        val newer = post("carol", "new").also { fave(it) }
        driver.pull(R.id.container).waitFor { ids().size == 4 }
        assertEquals(listOf(newer) + faved.reversed(), ids())
    }

    @Test
    fun aFailedRefreshStopsTheSpinner() {
        home("2")
        post("bob", "hello")
        driver.launch().waitFor { contents().isNotEmpty() }
        // Replaces the stored token with one the server never issued, so the refresh request
        // fails, and the spinner must still stop.
        Preferences(driver.app).accessToken = "expired"
        driver.pull(R.id.container)
        assertFalse(driver.onScreen<SwipeRefreshLayout>(R.id.container).first().isRefreshing)
    }

    @Test
    fun olderPagesAndLeavingStopTheRefreshTimers() {
        home("2")
        (1..25).forEach { post("bob", "toot+$it") }
        // Timers that were already running before the launch are left out of every count.
        val others = timers()
        driver.launch().waitFor { ids().size == 20 }.settle()
        // The number of timer threads that the first load started.
        val loaded = (timers() - others).size
        scrollToEnd().waitFor { ids().size == 25 }
        // An older page must not start timers of its own; the count must come back to what the
        // first load left.
        driver.waitFor { (timers() - others).size == loaded }
        // Leaving the screen must end every timer it started.
        driver.back().waitFor { (timers() - others).isEmpty() }
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1, … by default, so this finds timers
     * whoever created them.
     */
    private fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()

    @Test
    fun boostAndFavouriteToggleOnTheServer() {
        home("2")
        val id = post("bob", "hello")
        driver.launch().waitFor { contents().isNotEmpty() }
        tap(R.id.textViewRetoot)
        tap(R.id.textViewFavorite)
        // Polls alice's view of the status. The match relies on "reblogged" coming directly before
        // "favourited", the order in which Store.status adds them, in Gson's compact output.
        driver.waitFor { driver.api("alice", "GET", "/api/v1/statuses/$id").contains("\"reblogged\":true,\"favourited\":true") }
        assertTrue(driver.onScreen<View>(R.id.textViewRetoot).single().isSelected)
        tap(R.id.textViewRetoot)
        tap(R.id.textViewFavorite)
        driver.waitFor { driver.api("alice", "GET", "/api/v1/statuses/$id").contains("\"reblogged\":false,\"favourited\":false") }
        assertTrue(!driver.onScreen<View>(R.id.textViewFavorite).single().isSelected)
    }

    @Test
    fun theMenuOfOwnStatusDeletesItOnTheServer() {
        home("2")
        // Tells the app that alice is account 1, the id whose statuses the check below fetches, so
        // only her status gets a menu.
        Preferences(driver.app).myAccountId = "1"
        post("bob", "theirs")
        val mine = post("alice", "mine")
        driver.launch().waitFor { contents().size == 2 }
        assertEquals(1, driver.onScreen<View>(R.id.imageViewMenu).size)
        // Picks the menu's first entry, which must delete the status.
        tap(R.id.imageViewMenu).dialogItem(0)
        assertEquals(listOf("theirs"), contents())
        // The row goes at once, and the server side is checked by polling alice's statuses until
        // the id is gone.
        driver.waitFor { !driver.api("alice", "GET", "/api/v1/accounts/1/statuses").contains("\"id\":\"$mine\"") }
    }

    @Test
    fun tappingAStatusOpensItsThreadWhereOwnStatusCanBeDeleted() {
        home("2")
        Preferences(driver.app).myAccountId = "1"
        val root = post("bob", "root")
        // Builds a thread root <- reply <- answer. Home follows bob and shows alice's own reply,
        // but not carol's answer.
        val reply = post("alice", "reply", "&in_reply_to_id=$root")
        val answer = post("carol", "answer", "&in_reply_to_id=$reply")
        driver.launch().waitFor { ids() == listOf(reply, root) }
        // The first card is the newest status, the reply, and opening it must show the whole
        // thread, oldest first.
        tap(R.id.cardView).waitFor { driver.current is StatusActivity && ids().size == 3 }
        assertEquals(listOf(root, reply, answer), ids())
        assertEquals(reply, shownList().mIdMainStatus)

        tap(R.id.imageViewMenu).dialogItem(0)
        // Deleting the middle status leaves both its parent and its answer in the thread.
        assertEquals(listOf(root, answer), ids())
        driver.waitFor { !driver.api("alice", "GET", "/api/v1/accounts/1/statuses").contains("\"id\":\"$reply\"") }
    }
}
