/*
 * Keeps a LiveData list of categories in step with a CategoryRepository. getAllCategories loads
 * stored categories off the main thread and posts them. addCategory and removeCategory edit a copy
 * of the current LiveData value, post the copy, then update storage. addCategory stores the whole
 * list through saveCategories, which prunes and re-inserts entries so their stored positions match
 * list order.
 */
package com.ixtavel.stegodon.presentation.feature.category

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.repository.CategoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class CategoryViewModel(private val categoryRepository: CategoryRepository) : ViewModel() {

    /**
     * Base list for addCategory and removeCategory; it holds no value until something is posted.
     */
    var categories = MutableLiveData<List<Category>>()

    fun getAllCategories() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val categoryList = async(Dispatchers.IO) {
                    categoryRepository.getAllCategory()
                }.await()
                withContext(Dispatchers.Main) {
                    // postValue hands the list to observers on the main thread.
                    categories.postValue(categoryList)
                }
            }
        }
    }

    fun saveCategories(categoriesToSave : List<Category>) {
        // Waits for the writes, so Home, reloading on the result, reads the stored order.
        runBlocking {
            withContext(Dispatchers.IO) {
                // Stored categories left out of the list, such as a swiped-away one, are deleted.
                categoryRepository.getAllCategory().filter { stored -> categoriesToSave.none { it.id == stored.id } }
                    .forEach { categoryRepository.remove(it) }
                // Positions follow list order: saving [A, B, C] stores A at 0, B at 1 and C at 2,
                // so reordering the list reorders storage.
                categoriesToSave.forEachIndexed { index, category ->
                    category.position = index
                    categoryRepository.insert(category)
                }
            }
        }
    }

    fun addCategory(category: Category) {
        // Works on a copy, so the posted list is a new object; a null or empty value becomes a
        // one-item list.
        var list = categories.value?.toMutableList()
        if (list != null && list.isNotEmpty()) {
            list.add(category)
        } else {
            list = mutableListOf(category)
        }
        categories.postValue(list)
        // save categories
        saveCategories(list)
    }

    fun removeCategory(category: Category) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                var list = categories.value?.toMutableList()
                if (list != null && list.isNotEmpty()) {
                    // remove matches by equals and drops only the first matching entry.
                    list.remove(category)
                } else {
                    list = mutableListOf()
                }
                categories.postValue(list)
                // remove from storage
                categoryRepository.remove(category)
            }
        }
    }

    companion object {
        const val ARG_CATEGORY = "category"
    }
}
