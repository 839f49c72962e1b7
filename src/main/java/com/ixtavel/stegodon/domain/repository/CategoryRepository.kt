/*
 * Forwards Category lookups, listing, insertion and deletion straight to CategoryDao, adding no
 * logic of its own.
 */
package com.ixtavel.stegodon.domain.repository

import androidx.lifecycle.LiveData
import com.ixtavel.stegodon.data.database.CategoryDao
import com.ixtavel.stegodon.domain.entity.Category

class CategoryRepository(private val categoryDao: CategoryDao) : BaseRepository() {
    /**
     * The result is LiveData, so callers observe it rather than read it once, and the held value
     * is nullable.
     */
    suspend fun getCategoryById(id: String): LiveData<Category?> {
        return categoryDao.getCategoryById(id)
    }

    suspend fun getAllCategory(): List<Category> {
        return categoryDao.getAllCategory()
    }

    suspend fun remove(category: Category) {
        categoryDao.delete(category)
    }

    suspend fun insert(category: Category): Long {
        return categoryDao.insert(category)
    }
}
