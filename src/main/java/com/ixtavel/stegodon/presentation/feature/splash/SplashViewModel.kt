/*
 * Reads the domain, token and first-launch flag from Preferences once, at construction, as fixed
 * values. initCategoriesDb inserts categories one by one on the IO dispatcher.
 */
package com.ixtavel.stegodon.presentation.feature.splash

import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.repository.CategoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel(val preferences: Preferences, private val categoryRepository: CategoryRepository) : ViewModel() {

    val domain: String? = preferences.domain
    val accessToken: String? = preferences.accessToken
    val isFirstLaunch: Boolean = preferences.isFirstLaunch

    /**
     * Uses GlobalScope, so the inserts outlive this view model. The flag is cleared only after
     * every insert; an exception leaves it true, and storing repeats next launch.
     */
    fun initCategoriesDb(listCategories: List<Category>) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                listCategories.forEach {
                    categoryRepository.insert(it)
                }
                preferences.isFirstLaunch = false
            }
        }
    }
}
