/*
 * Gives activities a shared creation sequence: after the platform's onCreate it runs the
 * initObservers hook, then reports one screen view to the application's analytics tracker.
 */
package com.ixtavel.stegodon.presentation.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixtavel.stegodon.StegodonApplication
import com.google.android.gms.analytics.HitBuilders

abstract class BaseActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initObservers()
        trackScreen()
    }
    protected abstract val trackingLabel: String
    private fun trackScreen() {
        val application = application as StegodonApplication
        val tracker = application.defaultTracker
        // The screen name is set on the shared tracker before sending, so the hit carries this
        // subclass's trackingLabel.
        tracker.screenName = trackingLabel
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    open fun initObservers() {}
}
