/*
 * Robolectric tests for drafts. Closing the compose screen with the positive answer saves a draft,
 * and the draft list reopens it in TootActivity with its text, content warning and picture.
 * Sending or deleting removes the draft from the list. saveDraft fills and closes the compose
 * screen; drafts opens the list from the drawer and returns its RecyclerView.
 */
package com.ixtavel.stegodon

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.presentation.feature.draft.DraftListActivity
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.toot.TootActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DraftTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    private fun saveDraft(text: String, spoiler: String? = null) {
        driver.click(R.id.createToot).type(R.id.editTextToot, text)
        if (spoiler != null) {
            // A content warning comes with a picture, so the reopened draft can also be checked
            // for its media.
            driver.click(R.id.textViewSC).type(R.id.editTextSpoiler, spoiler).click(R.id.imageViewCamera).allowPermissions()
            val picture = File.createTempFile("draft", ".png").also { ImageIO.write(BufferedImage(8, 8, 1), "png", it) }
            driver.dialogItem(1).pick(picture).waitFor { driver.view<View>(R.id.image1).isShown }
        }
        // The positive button on the close dialog saves the draft and returns to HomeActivity.
        driver.click(R.id.imageViewClose).dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(driver.current is HomeActivity)
    }

    private fun drafts(): RecyclerView {
        // settle lets the list load before its RecyclerView is read.
        driver.item(R.id.leftDrawer, 1).waitFor { driver.current is DraftListActivity }.settle()
        return driver.view(R.id.recyclerView)
    }

    @Test
    fun savesADraftOnCloseReopensItFilledAndSendingRemovesIt() {
        driver.startStub()
        driver.signIn("alice")
        driver.launch()
        saveDraft("Half a thought", "spoilers")
        // drafts() is called here for its navigation; the text is read from the rows on screen.
        assertEquals(listOf("Half a thought"), drafts().let { driver.texts(R.id.textviewDraft) })

        driver.row(R.id.recyclerView, 0).waitFor { driver.current is TootActivity }.settle()
        assertEquals("Half a thought", driver.view<EditText>(R.id.editTextToot).text.toString())
        assertEquals(View.VISIBLE, driver.view<EditText>(R.id.editTextSpoiler).visibility)
        assertEquals("spoilers", driver.view<EditText>(R.id.editTextSpoiler).text.toString())
        assertTrue(driver.view<View>(R.id.image1).isShown)

        // A toot sent from a draft returns to the draft list. Leaving and reopening the list shows
        // the draft gone.
        driver.click(R.id.buttonToot).waitFor { driver.current is DraftListActivity }.back()
        assertEquals(0, drafts().adapter!!.itemCount)
    }

    @Test
    fun deletesADraftFromTheList() {
        driver.startStub()
        driver.signIn("alice")
        driver.launch()
        saveDraft("first")
        saveDraft("second")
        assertEquals(2, drafts().adapter!!.itemCount)
        // Row 0 holds the first draft, so only the second remains after the delete is confirmed.
        driver.click(R.id.action, 0).dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("second"), driver.texts(R.id.textviewDraft))
        driver.back()
        // Reopening the list shows that the delete was stored, not just hidden.
        assertEquals(1, drafts().adapter!!.itemCount)
    }
}
