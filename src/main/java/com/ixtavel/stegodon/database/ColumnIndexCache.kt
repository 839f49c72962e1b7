/*
 * Memoizes Cursor column indexes by name, including -1 for absent columns, so each name is looked
 * up only once per cache.
 */
package com.ixtavel.stegodon.database

import android.database.Cursor
import android.support.v4.util.ArrayMap

class ColumnIndexCache {

    private val mMap = ArrayMap<String, Int>()

    fun getColumnIndex(cursor: Cursor, columnName: String): Int {
        if (!mMap.containsKey(columnName)) {
            mMap[columnName] = cursor.getColumnIndex(columnName)
        }
        return mMap[columnName]!!
    }

    fun clear() {
        mMap.clear()
    }
}
