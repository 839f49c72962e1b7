/*
 * Registers media dependencies with Koin: one shared media DAO taken from the Room database, a new
 * MediaRepository per request, and MediaViewModel.
 */
package com.ixtavel.stegodon.domain.repository

import com.ixtavel.stegodon.data.database.StegodoRoomDatabase
import com.ixtavel.stegodon.presentation.feature.toot.MediaViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mediaModule = module {

    single {
        get<StegodoRoomDatabase>().mediaDao()
    }

    factory { MediaRepository(get(), get()) }

    viewModel { MediaViewModel(get(), get(), get()) }

}
