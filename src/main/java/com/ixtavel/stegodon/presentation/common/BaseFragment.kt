/*
 * Gives fragments a fixed lifecycle skeleton. The view is inflated from the subclass's layoutResId
 * without attaching it to the container. Once the view exists, initViews, initEvents and
 * initObservers run in that order, and then one screen view is sent to the analytics tracker.
 * releaseEvents runs when the view is torn down, before the platform's own cleanup.
 */
package com.ixtavel.stegodon.presentation.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.ixtavel.stegodon.StegodonApplication
import com.google.android.gms.analytics.HitBuilders

abstract class BaseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutResId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initEvents()
        initObservers()
        trackScreen()
    }

    @get:LayoutRes
    protected abstract val layoutResId: Int

    open fun initViews() {}
    open fun initEvents() {}
    open fun initObservers() {}
    open fun releaseEvents() {}
    protected abstract val trackingLabel: String

    private fun trackScreen() {
        val application = activity?.application as StegodonApplication
        val tracker = application.defaultTracker
        tracker.screenName = trackingLabel
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onDestroyView() {
        // Runs before super so that subclasses can still reach their views while unhooking
        // listeners.
        releaseEvents()
        super.onDestroyView()
    }
}
