/*
 * Koin definitions for the category screen. The DAO comes from the StegodoRoomDatabase in the
 * graph and feeds CategoryRepository, which CategoryViewModel receives.
 */
package com.ixtavel.stegodon.domain.repository

import com.ixtavel.stegodon.data.database.StegodoRoomDatabase
import com.ixtavel.stegodon.presentation.feature.category.CategoryViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val categoryModule = module {
    // One DAO is shared; each request gets a new repository.
    single {
        get<StegodoRoomDatabase>().categoryDao()
    }
    factory {
        CategoryRepository(get())
    }
    viewModel {
        CategoryViewModel(get())
    }

}
