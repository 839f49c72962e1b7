/*
 * Robolectric tests that drive the compose screen end to end against the stub server, then read
 * the posted statuses back through its API. compose signs in, launches the app and opens
 * TootActivity, and addPicture walks the picture chooser into a given slot. statuses reads what
 * the server stored, so each test checks the server's record rather than only the screen. Native
 * graphics mode gives real bitmap decoding and scaling for the picture paths.
 */
package com.ixtavel.stegodon

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.toot.TootActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeTest {
    private val driver = Driver()
    /**
     * Slot n of the compose screen is slotIds[n - 1].
     */
    private val slotIds = listOf(R.id.image1, R.id.image2, R.id.image3, R.id.image4)
    /**
     * A plain 64x48 PNG, written once per test instance, for the picker to return.
     */
    private val picture = File.createTempFile("heron", ".png").also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    @After
    fun tearDown() = driver.close()

    private fun compose(): Driver {
        driver.startStub()
        driver.signIn("alice")
        // Fails at once if the compose button did not open TootActivity.
        return driver.launch().click(R.id.createToot).also { assertTrue(driver.current is TootActivity) }
    }

    /** A call to the stub as [user]; a [form] makes it a POST. */
    private fun api(path: String, user: String = "alice", form: String? = null): JsonElement =
        JsonParser.parseString(driver.api(user, if (form != null) "POST" else "GET", path, form ?: ""))

    /** alice's statuses as the stub holds them, newest first. */
    private fun statuses(): JsonArray = api("/api/v1/accounts/1/statuses").asJsonArray

    private fun addPicture(slot: Int, file: File = picture) {
        driver.click(R.id.imageViewCamera)
        // Permission is asked only before the first picture; later slots find it already granted.
        if (slot == 1) driver.allowPermissions()
        driver.dialogItem(1).pick(file)
        // A slot shows only after its upload has finished, so waiting on it lets each picture
        // complete before the next.
        driver.waitFor { driver.view<View>(slotIds[slot - 1]).isShown }
    }

    @Test
    fun sendsATootWithAPictureAndAContentWarning() {
        compose().type(R.id.editTextToot, "A heron today").click(R.id.textViewSC).type(R.id.editTextSpoiler, "birds")
        addPicture(1)
        driver.click(R.id.buttonToot).waitFor { driver.current is HomeActivity }
        val s = statuses()[0].asJsonObject
        // The server stores content as HTML, so the plain text comes back wrapped in a paragraph.
        assertEquals("<p>A heron today</p>", s["content"].asString)
        assertEquals("birds", s["spoiler_text"].asString)
        // Adding a content warning makes the status sensitive.
        assertTrue(s["sensitive"].asBoolean)
        assertEquals("image", s["media_attachments"].asJsonArray[0].asJsonObject["type"].asString)
    }

    @Test
    fun uploadsAPhotoTurnedAsItsExifOrientationSays() {
        // A landscape JPEG, 64 wide and 48 high, tagged as needing a quarter turn.
        val photo = File.createTempFile("tower", ".jpg").also {
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
            ExifInterface(it.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        }
        compose().type(R.id.editTextToot, "A tower")
        addPicture(1, photo)
        driver.click(R.id.buttonToot).waitFor { driver.current is HomeActivity }
        val image = ImageIO.read(URL(statuses()[0].asJsonObject["media_attachments"].asJsonArray[0].asJsonObject["url"].asString))
        // Turned upright, the 64x48 picture is expected on the server as 48 wide and 64 high.
        assertEquals(listOf(48, 64), listOf(image.width, image.height))
    }

    @Test
    fun stopsTheUploadSpinnerWhenAPictureCannotBeReadOrSent() {
        // The file has a .png name but text content, so reading it as a picture fails.
        compose().click(R.id.imageViewCamera).allowPermissions().dialogItem(1)
            .pick(File.createTempFile("notes", ".png").apply { writeText("no picture") })
        val spinner = driver.view<View>(R.id.progressBarImage)
        driver.waitFor { !spinner.isShown }
        // The second pick is made with this replaced token, covering the case where a readable
        // picture cannot be sent.
        Preferences(driver.app).accessToken = "expired"
        driver.click(R.id.imageViewCamera).dialogItem(1).pick(picture).waitFor { !spinner.isShown }
        // After both failures no picture occupies the first slot.
        assertFalse(driver.view<View>(R.id.image1).isShown)
    }

    @Test
    fun fillsFourSlotsAndRefusesAFifth() {
        compose()
        for (slot in 1..4) addPicture(slot)
        // With four slots filled, the camera button only answers with the too-many toast.
        driver.click(R.id.imageViewCamera)
        assertEquals(driver.app.getString(R.string.failed_toot_media_too_many), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repliesWithTheAuthorMentioned() {
        driver.startStub()
        driver.signIn("alice")
        // The other user posts first through the API, so the reply has a real status to point at.
        val id = api("/api/v1/statuses", "bob", "status=Sheds+are+great").asJsonObject["id"].asString
        driver.open(Intent(driver.app, TootActivity::class.java)
            .putExtra(TootActivity.REPLY_TO, id).putExtra(TootActivity.REPLY_TO_USER, "@bob "))
        assertEquals("@bob ", driver.view<TextView>(R.id.editTextToot).text.toString())
        // TootActivity was opened directly as the only activity, so sending finishes it and
        // empties the stack.
        driver.type(R.id.editTextToot, "@bob They are").click(R.id.buttonToot).waitFor { !driver.showsApp }
        val s = statuses()[0].asJsonObject
        assertEquals(id, s["in_reply_to_id"].asString)
        // The leading @name in the text is what the server records as the mention.
        assertEquals("bob", s["mentions"].asJsonArray[0].asJsonObject["username"].asString)
    }

    @Test
    fun refusesEmptyTextAndTextPastTheLimit() {
        // Empty text is refused with a toast, and the screen stays open.
        compose().click(R.id.buttonToot)
        assertEquals(driver.app.getString(R.string.failed_toot_txt), ShadowToast.getTextOfLatestToast())
        assertTrue(driver.current is TootActivity)

        driver.type(R.id.editTextToot, "x".repeat(501))
        // 501 characters puts the counter at -1, one past the 500 limit, and disables sending; 500
        // enables it again.
        assertEquals("-1", driver.view<TextView>(R.id.charCount).text.toString())
        assertFalse(driver.view<Button>(R.id.buttonToot).isEnabled)
        // A tap on the disabled button does nothing, so the activity is unchanged.
        assertTrue(driver.click(R.id.buttonToot).current is TootActivity)
        driver.type(R.id.editTextToot, "x".repeat(500))
        assertTrue(driver.view<Button>(R.id.buttonToot).isEnabled)
        // None of these attempts reached the server.
        assertEquals(0, statuses().size())
    }
}
