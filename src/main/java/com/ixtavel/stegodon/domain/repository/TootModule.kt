/*
 * Koin bindings for the toot feature, resolved by type: one TootDao taken from the Room database,
 * plus the repository and view model built on it.
 */
package com.ixtavel.stegodon.domain.repository

import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.database.StegodoRoomDatabase
import com.ixtavel.stegodon.data.database.TootDao
import com.ixtavel.stegodon.presentation.feature.toot.TootViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val tootModule = module {
    single<TootDao> { get<StegodoRoomDatabase>().tootDao() }
    // factory builds a new repository on each injection, and every one of them wraps the same
    // single DAO.
    factory { TootRepository(get()) }
    viewModel { TootViewModel(get<Preferences>(), get<MediaRepository>(), get<TootRepository>()) }
}
