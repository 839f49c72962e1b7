/*
 * Robolectric tests for the screen that chooses and orders the home tabs. They check both its list
 * rows and the tabs HomeActivity rebuilds, including after a restart. config opens the screen from
 * the drawer once the three default tabs exist. rows and tabs read the visible labels, and add
 * picks a timeline by name from the add dialog.
 */
package com.ixtavel.stegodon

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixtavel.stegodon.presentation.feature.category.ConfigHomeActivity
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    /**
     * The pager page is set before the config screen opens, so a test can check which page
     * HomeActivity shows on return.
     */
    private fun config(page: Int = 0) = driver.apply {
        startStub(); signIn("alice"); launch()
        waitFor { current is HomeActivity && tabs().size == 3 }
        view<ViewPager>(R.id.pager).currentItem = page
        item(R.id.leftDrawer, 0).waitFor { current is ConfigHomeActivity && rows().size == 3 }
    }

    private fun rows() = driver.texts(R.id.textviewCategory)

    private fun tabs(): List<String> {
        val tabs = driver.view<TabLayout>(R.id.tabLayout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    private fun add(name: String) {
        driver.click(R.id.plusBtn)
        val list = (driver.dialog() as AlertDialog).listView
        // Throws NoSuchElementException if the dialog does not offer the name.
        val position = (0 until list.count).first { list.getItemAtPosition(it) == name }
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        driver.waitFor { rows().contains(name) }
    }

    @Test
    fun addOffersOnlyTimelinesNotShownUntilNoneIsLeft() {
        config()
        // The three defaults are shown, so the add dialog offers only the other two timelines.
        assertEquals(listOf("Home", "Local", "Federated"), rows())
        add("Favourites")
        add("Notifications")
        assertEquals(listOf("Home", "Local", "Federated", "Favourites", "Notifications"), rows())
        driver.click(R.id.plusBtn)
        // With all five shown, the add button only answers with a toast.
        assertEquals(driver.app.getString(R.string.config_no_more_timeline), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAsksFirstAndOnlyYesRemoves() {
        // Row 1 is Local; the negative button leaves it in place.
        config().click(R.id.action, 1).dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Home", "Local", "Federated"), rows())
        driver.click(R.id.action, 1).dialogButton(DialogInterface.BUTTON_POSITIVE).waitFor { rows() == listOf("Home", "Federated") }
        driver.click(R.id.backButton).waitFor { driver.current is HomeActivity && tabs() == listOf("Home", "Federated") }
    }

    @Test
    fun aSwipedAwayTimelineStaysGoneAfterARestart() {
        // The swipe goes straight to the adapter, as ItemTouchHelper would report it.
        config().dismiss(R.id.recyclerViewActive, 1)
        assertEquals(listOf("Home", "Federated"), rows())
        driver.click(R.id.backButton).waitFor { driver.current is HomeActivity && tabs().size == 2 }
        // Back leaves the app and launch starts it afresh, so the tabs now come from stored state.
        driver.back().launch().waitFor { driver.current is HomeActivity && tabs().isNotEmpty() }
        assertEquals(listOf("Home", "Federated"), tabs())
    }

    @Test
    fun reorderThenBackRebuildsHomeTabsInThatOrderAfterARestartToo() {
        config(page = 2)
        add("Favourites")
        // Removing row 1, Local, leaves Home, Federated, Favourites.
        driver.click(R.id.action, 1).dialogButton(DialogInterface.BUTTON_POSITIVE).waitFor { rows().size == 3 }
        // Moving row 1 to position 0 swaps the first two rows.
        driver.drag(R.id.recyclerViewActive, 1, 0)
        assertEquals(listOf("Federated", "Home", "Favourites"), rows())
        driver.click(R.id.backButton).waitFor { driver.current is HomeActivity && tabs() == listOf("Federated", "Home", "Favourites") }
        assertEquals(2, driver.view<ViewPager>(R.id.pager).currentItem)
        driver.back().launch().waitFor { driver.current is HomeActivity && tabs().size == 3 }
        assertEquals(listOf("Federated", "Home", "Favourites"), tabs())
    }
}
