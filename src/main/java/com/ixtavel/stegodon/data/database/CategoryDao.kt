package com.ixtavel.stegodon.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.ixtavel.stegodon.domain.entity.Category

/**
 * Insert, update and delete come from BaseDao. Inserts replace any row with the same key.
 */
@Dao
interface CategoryDao : BaseDao<Category> {

    /**
     * Get category by id within database
     *
     * @param id of the category
     * @return category (LiveData), else null if it doesn't exist
     */
    @Query("SELECT * FROM category WHERE id=:id")
    fun getCategoryById(id: String): LiveData<Category?>

    /**
     * Get all categories within database
     *
     * @return list of categories
     */
    @Query("SELECT * FROM category")
    fun getAllCategory(): List<Category>

}
