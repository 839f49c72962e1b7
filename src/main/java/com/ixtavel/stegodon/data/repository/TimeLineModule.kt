/*
 * Koin definitions that let TimeLineRepository and TimeLineViewModel be injected, with every
 * constructor argument resolved from the Koin graph.
 */
package com.ixtavel.stegodon.data.repository

import com.ixtavel.stegodon.presentation.feature.timeline.TimeLineViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * factory builds a new repository on every lookup. TimeLineViewModel's two get() calls resolve its
 * constructor types.
 */
val timeLineModule = module{
    factory { TimeLineRepository(get()) }
    viewModel { TimeLineViewModel(get(), get()) }
}
