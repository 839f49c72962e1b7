/*
 * Covers search, recent query suggestions, hashtag timelines and notification cards against the
 * stub instance. start only launches the stub and signs alice in, so each test can seed statuses,
 * follows or database rows before launching any screen. api and post act as other clients, parse
 * the stub's JSON replies, and let the tests check server state after UI actions.
 */
package com.ixtavel.stegodon

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.database.StegodoRoomDatabase
import com.ixtavel.stegodon.data.provider.SuggestionProvider
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.EnumTypeCategory
import com.ixtavel.stegodon.presentation.feature.hashtag.HashTagActivity
import com.ixtavel.stegodon.presentation.feature.search.SearchActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    /**
     * No activity is launched here, so the data a test seeds is already there on the first load.
     */
    private fun start() {
        driver.startStub()
        driver.signIn("alice")
    }

    /** A call to the stub as [user], as another client would make it; returns the JSON body. */
    private fun api(user: String, method: String, path: String, form: String = "") = JsonParser.parseString(driver.api(user, method, path, form))

    /**
     * The text is URL-encoded so that "#", "@" and spaces survive the form body. The new status's
     * id is returned for later calls.
     */
    private fun post(user: String, text: String) = api(user, "POST", "/api/v1/statuses", "status=" + URLEncoder.encode(text, "UTF-8")).asJsonObject["id"].asString

    private fun rows() = driver.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount

    @Test
    fun typingSearchesAccountsAndHashtagsAndATagOpensItsTimeline() {
        start()
        post("bob", "Look at my #cats")
        driver.launch().menu(R.id.action_search)
        assertTrue(driver.current is SearchActivity)
        // A single letter is expected to show no account results, and settle lets any pending work
        // finish before the check.
        driver.type(R.id.search_src_text, "c").settle()
        assertTrue(driver.texts(R.id.textViewName).isEmpty())
        // "ca" matches carol's account and the "cats" tag from bob's status.
        driver.type(R.id.search_src_text, "ca").waitFor { driver.texts(R.id.textViewHashTag).isNotEmpty() }
        assertEquals(listOf("Carol Danvers"), driver.texts(R.id.textViewName))
        assertEquals(listOf("cats"), driver.texts(R.id.textViewHashTag))

        (driver.view<View>(R.id.textViewHashTag).parent as View).performClick()
        driver.waitFor { driver.current is HashTagActivity && driver.texts(R.id.textViewContent).isNotEmpty() }
        assertEquals(listOf("Look at my #cats"), driver.texts(R.id.textViewContent).map { it.trim() })
    }

    @Test
    fun aSubmittedQueryIsSearchedAndSavedAsARecentSuggestion() {
        start()
        driver.launch().menu(R.id.action_search).submitSearch("bob")
        driver.waitFor { driver.texts(R.id.textViewName) == listOf("Bob Builder") }
        assertEquals("bob", driver.view<TextView>(R.id.titleTv).text.toString())

        // What the search view asks the searchable's provider for when "bo" is typed again.
        val uri = Uri.parse("content://${SuggestionProvider.AUTHORITY}/${SearchManager.SUGGEST_URI_PATH_QUERY}")
        driver.waitFor {
            // The provider is queried with the selection " ?" and the argument "bo". The first
            // row's suggested query must be the saved "bob".
            driver.app.contentResolver.query(uri, null, " ?", arrayOf("bo"), null)!!.use {
                it.moveToFirst() && it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)) == "bob"
            }
        }
    }

    @Test
    fun aHashtagLinkOpensTheTagTimelineWhichPagesOnScroll() {
        start()
        // There are 25 tagged statuses, so the tag timeline loads 20 rows and then 5 more on
        // scroll. Carol's #dog status must not appear.
        repeat(25) { post("bob", "Cat $it #cats") }
        post("carol", "A #dog")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("stegodon://hashtag/cats")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The activity that handles the browsable stegodon link is looked up and set on the
        // intent, so the link opens the screen the manifest declares for it.
        link.component = ComponentName(driver.app, driver.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        driver.open(link).waitFor { rows() == 20 }
        assertEquals("cats", driver.view<TextView>(R.id.titleTv).text.toString())
        driver.scrollToEnd(R.id.recyclerView).waitFor { rows() == 25 }
    }

    @Test
    @Config(qualifiers = "+h1200dp")
    fun notificationsShowTheActingAccountAndACardReblogsOnTheStub() {
        start()
        val mine = post("alice", "Mine")
        api("bob", "POST", "/api/v1/accounts/1/follow")
        api("bob", "POST", "/api/v1/statuses/$mine/favourite")
        api("bob", "POST", "/api/v1/statuses/$mine/reblog")
        val mention = post("bob", "@alice hello")
        // The first-launch flag is cleared and a notification category is written to Room before
        // launch, so the home screen shows a notifications tab. runBlocking waits for the insert
        // to finish.
        Preferences(driver.app).isFirstLaunch = false
        val n = EnumTypeCategory.NOTIFICATION
        runBlocking { GlobalContext.get().koin.get<StegodoRoomDatabase>().categoryDao().insert(Category(n.id, "Notifications", n.urlCall, 1, n.type)) }

        // The follow has an action line but no content, and the mention has content but no action
        // line. That is why there are three action lines and three content lines, in the order
        // listed below.
        driver.launch().waitFor { driver.texts(R.id.textViewAction).size == 3 }
        assertEquals(listOf("Bob Builder boosted", "Bob Builder favourited", "Bob Builder followed you"), driver.texts(R.id.textViewAction))
        assertEquals(listOf("@alice hello", "Mine", "Mine"), driver.texts(R.id.textViewContent).map { it.trim() })

        // The first retoot button belongs to the mention's card, so the test waits for the stub to
        // report that status as reblogged by alice.
        driver.click(R.id.textViewRetoot)
        driver.waitFor { api("alice", "GET", "/api/v1/statuses/$mention").asJsonObject["reblogged"].asBoolean }
    }
}
