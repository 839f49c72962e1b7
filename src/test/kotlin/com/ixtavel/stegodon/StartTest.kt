/*
 * Checks which screen the launcher opens. With nothing stored, it must be LoginActivity. After
 * startStub and signIn for alice, it must be HomeActivity.
 */
package com.ixtavel.stegodon

import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val driver = Driver()

    @After
    fun tearDown() = driver.close()

    @Test
    fun withoutStoredTokenTheLauncherOpensLogin() {
        driver.launch()
        assertTrue(driver.current is LoginActivity)
    }

    @Test
    fun withStoredSessionTheLauncherOpensHome() {
        driver.startStub()
        driver.signIn("alice")
        driver.launch()
        assertTrue(driver.current is HomeActivity)
    }
}
