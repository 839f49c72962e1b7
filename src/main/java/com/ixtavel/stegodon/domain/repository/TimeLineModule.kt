/*
 * Registers with Koin a new TimeLineRepository per request and a TimeLineViewModel built from two
 * injected dependencies.
 */
package com.ixtavel.stegodon.domain.repository

import com.ixtavel.stegodon.presentation.feature.timeline.TimeLineViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val timeLineModule = module {
    factory { TimeLineRepository(get()) }
    viewModel { TimeLineViewModel(get(), get()) }
}
