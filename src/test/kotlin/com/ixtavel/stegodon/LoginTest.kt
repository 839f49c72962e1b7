/*
 * Drives the login screen in Robolectric through the shared Driver, which every test closes
 * afterwards. The first test starts the stub instance, signs in through the browser, waits for the
 * home screen to show the account name, then logs out from the drawer and expects the login screen
 * and no stored access token. The second test points at an address that does not answer and
 * expects the login screen to stay, with no browser page opened.
 */
package com.ixtavel.stegodon

import android.content.DialogInterface
import android.widget.TextView
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun logsInThroughTheBrowserAndLogsOutFromTheDrawer() {
        val domain = driver.startStub()
        // The domain is entered with a scheme and surrounding spaces, so the login screen must
        // trim and normalise the input before it contacts the instance.
        driver.launch().type(R.id.editTextInstance, " https://$domain ").click(R.id.buttonLogin)
        driver.browserSignIn("alice", "alice-pass")
        // The name fills in after the home screen appears, so the wait covers both conditions.
        driver.waitFor { driver.current is HomeActivity && driver.view<TextView>(R.id.textViewName).text.isNotEmpty() }
        assertEquals("alice", driver.view<TextView>(R.id.textViewName).text.toString())

        driver.item(R.id.leftDrawer, 3).dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(driver.current is LoginActivity)
        assertNull(Preferences(driver.app).accessToken)
    }

    @Test
    fun anInstanceThatDoesNotAnswerKeepsTheUserOnLogin() {
        // Port 1 on localhost is not expected to answer, and settle(3000) gives the failing
        // request time to finish.
        driver.launch().type(R.id.editTextInstance, "localhost:1").click(R.id.buttonLogin).settle(3000)
        assertTrue(driver.current is LoginActivity)
        assertNull(driver.browserUrl)
    }
}
