/*
 * Persists Category rows in one SQLite table keyed by their string id, using the database shared
 * by DatabaseHelper, which must already have been opened through getHelper. insertOrUpdate
 * replaces any row with the same id, remove deletes by id, and findAll returns every row sorted by
 * position. Each row is mapped by cursorToListHome with a ColumnIndexCache created per query.
 */
package com.ixtavel.stegodon.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.ixtavel.stegodon.entity.Category

class ListHomeDataSource(mDbHelper: DatabaseHelper) {

    // Database fields
    private val mDatabase: SQLiteDatabase = mDbHelper.getDatabase()


    /**
     * CONFLICT_REPLACE on the text primary key makes saving an existing id overwrite that row;
     * position, name, url_target and type are not null, so a null name or url makes the insert
     * fail, and the -1 result is not returned to the caller.
     */
    fun insertOrUpdate(category: Category) {
        val values = ContentValues()
        values.put(LIST_ID_FIELD_NAME, category.id)
        values.put(POSITION_FIELD_NAME, category.position)
        values.put(TYPE_FIELD_NAME, category.type)
        values.put(NAME_FIELD_NAME, category.name)
        values.put(URL_TARGET_FIELD_NAME, category.urlCall)
        mDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The id is already a string, so it binds directly as the selection argument.
     */
    fun remove(category: Category) {
        mDatabase.delete(TABLE_NAME,
            LIST_ID_FIELD_NAME + " = ?",
            arrayOf(category.id))
    }

    /**
     * Maps only the current row; the cache keeps index lookups to one per column per query.
     */
    private fun cursorToListHome(cursor: Cursor, cache: ColumnIndexCache): Category {
        val category = Category()
        category.id = cursor.getString(cache.getColumnIndex(cursor, LIST_ID_FIELD_NAME))
        category.position = cursor.getInt(cache.getColumnIndex(cursor, POSITION_FIELD_NAME))
        category.type = cursor.getInt(cache.getColumnIndex(cursor, TYPE_FIELD_NAME))
        category.name = cursor.getString(cache.getColumnIndex(cursor, NAME_FIELD_NAME))
        category.urlCall = cursor.getString(cache.getColumnIndex(cursor, URL_TARGET_FIELD_NAME))
        return category
    }

    /**
     * Rows with equal position come back in no guaranteed order; errors are logged and whatever
     * was read so far is returned.
     */
    fun findAll(): ArrayList<Category> {
        val categories = ArrayList<Category>()
        val query = "SELECT * FROM $TABLE_NAME ORDER BY $POSITION_FIELD_NAME"
        var cursor: Cursor? = null

        try {
            cursor = mDatabase.rawQuery(query, null)
            val cache = ColumnIndexCache()
            while (cursor!!.moveToNext()) {
                val category = cursorToListHome(cursor!!, cache)
                categories.add(category)
            }
            cache.clear()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "findAll", e)
        } finally {
            cursor?.close()
        }
        return categories
    }

    companion object {
        // Database table
        val TABLE_NAME = "ListHome"
        val LIST_ID_FIELD_NAME = "list_id"
        val TYPE_FIELD_NAME = "type"
        val URL_TARGET_FIELD_NAME = "url_target"
        val NAME_FIELD_NAME = "name"
        val POSITION_FIELD_NAME = "position"
        val DATABASE_CREATE = "create table " + TABLE_NAME + "(" + LIST_ID_FIELD_NAME + " text primary key, " + POSITION_FIELD_NAME + " integer not null, " + NAME_FIELD_NAME + " text not null, " + URL_TARGET_FIELD_NAME + " text not null, " + TYPE_FIELD_NAME + " integer not null );"
        private val LOG_TAG = "ListHomeDataSource"
    }
}
