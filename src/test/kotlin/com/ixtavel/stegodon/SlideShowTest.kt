/*
 * Checks the image viewer end to end. Alice posts one status with three uploaded PNGs, and the app
 * is launched only after that, so the home list already holds the status. Tapping the second
 * preview must open SlideShowActivity on that image, with the dot row agreeing. A sideways drag
 * must advance both the flipper and the dots, and a downward drag must lead back to HomeActivity.
 */
package com.ixtavel.stegodon

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.ViewFlipper
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.slideshow.SlideShowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SlideShowTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    /**
     * Encodes a blank 40x30 RGB image as PNG bytes, from a new stream on each call, so every
     * upload gets its own byte array.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** The index of the highlighted dot. */
    private fun dot(): Int {
        val dots = driver.view<LinearLayout>(R.id.nav_indicator)
        val white = driver.app.getColor(R.color.colorWhite)
        // single() fails the test when no dot is white or more than one is, so this also checks
        // that exactly one dot is highlighted.
        return (0 until dots.childCount).single { (dots.getChildAt(it).background as GradientDrawable).color!!.defaultColor == white }
    }

    @Test
    fun aPreviewOpensTheViewerOnItSwipingShowsTheNextAndSwipingDownCloses() {
        driver.startStub()
        driver.signIn("alice")
        // Each upload returns an id that goes into the form as media_ids[], so the status carries
        // three attachments in upload order.
        val media = (1..3).map { driver.upload("alice", png()) }
        driver.api("alice", "POST", "/api/v1/statuses", "status=pics" + media.joinToString("") { "&media_ids[]=$it" })
        driver.launch().waitFor { driver.onScreen<LinearLayout>(R.id.layoutPreviewImage).isNotEmpty() }

        driver.tapChild(R.id.layoutPreviewImage, 1)
        assertTrue(driver.current is SlideShowActivity)
        val flipper = driver.view<ViewFlipper>(R.id.view_flipper)
        assertEquals(3, flipper.childCount)
        assertEquals(1, flipper.displayedChild)
        assertEquals(1, dot())

        // A drag of -300 px (leftwards) must move from child 1 to child 2, and the highlighted dot
        // must follow.
        driver.drag(R.id.slide_show_image, -300f, 0f)
        assertEquals(2, flipper.displayedChild)
        assertEquals(2, dot())

        driver.drag(R.id.slide_show_image, 0f, 300f)
        assertTrue(driver.current is HomeActivity)
    }
}
