/*
 * Stores and loads toot drafts in one SQLite table through the database opened by DatabaseHelper.
 * The constructor fetches that shared database, so DatabaseHelper.getHelper must already have been
 * called and its matching last close not yet reached. insertOrUpdate writes a row with
 * replace-on-conflict, remove deletes by id, and findAll reads every row ordered by id. findAll
 * maps each row through cursorToDraftToot with one ColumnIndexCache per query.
 */
package com.ixtavel.stegodon.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.ixtavel.stegodon.entity.DraftToot

class DraftTootDataSource(mDbHelper: DatabaseHelper) {

    // Database fields
    private val mDatabase: SQLiteDatabase = mDbHelper.getDatabase()


    /**
     * A new draft (id 0) gets a new autoincremented id; a stored draft keeps its id and its row is
     * replaced. The id is returned (-1 on failure).
     */
    fun insertOrUpdate(draftToot: DraftToot): Long {
        val values = ContentValues()
        // Leaving id out lets the autoincrement key assign one; a nonzero id collides with the
        // stored row, which CONFLICT_REPLACE deletes and re-inserts.
        if (draftToot.id != 0) values.put(ID_FIELD_NAME, draftToot.id)
        values.put(TEXT_FIELD_NAME, draftToot.text)
        values.put(REPLY_TO_FIELD_NAME, draftToot.reply_to)
        // SQLite stores these booleans as 1 or 0, which cursorToDraftToot turns back into Booleans
        // by comparing with 1.
        values.put(NSFW_FIELD_NAME, draftToot.isNsfw)
        values.put(SPOILER_FIELD_NAME, draftToot.spoiler)
        values.put(SC_FIELD_NAME, draftToot.isSc)
        return mDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deletes by id only; autoincrement ids start at 1, so a draft still at id 0 matches no row.
     */
    fun remove(draftToot: DraftToot) {
        mDatabase.delete(TABLE_NAME,
            ID_FIELD_NAME + " = ?",
            arrayOf(draftToot.id.toString()))
    }

    /**
     * Maps only the current row; the shared cache resolves each column index once per query
     * instead of once per row.
     */
    private fun cursorToDraftToot(cursor: Cursor, cache: ColumnIndexCache): DraftToot {
        val draftToot = DraftToot()
        draftToot.id = cursor.getInt(cache.getColumnIndex(cursor, ID_FIELD_NAME))
        draftToot.isNsfw = cursor.getInt(cache.getColumnIndex(cursor, NSFW_FIELD_NAME)) == 1
        draftToot.reply_to = cursor.getString(cache.getColumnIndex(cursor, REPLY_TO_FIELD_NAME))
        draftToot.isSc = cursor.getInt(cache.getColumnIndex(cursor, SC_FIELD_NAME)) == 1
        draftToot.text = cursor.getString(cache.getColumnIndex(cursor, TEXT_FIELD_NAME))
        draftToot.spoiler = cursor.getString(cache.getColumnIndex(cursor, SPOILER_FIELD_NAME))
        return draftToot
    }

    /**
     * Any exception in the query or mapping is logged and the drafts read so far are returned, so
     * an error yields a partial or empty list rather than a throw.
     */
    fun findAll(): ArrayList<DraftToot> {
        val draftTootArrayList = ArrayList<DraftToot>()
        val query = "SELECT * FROM $TABLE_NAME ORDER BY $ID_FIELD_NAME"
        var cursor: Cursor? = null

        try {
            cursor = mDatabase.rawQuery(query, null)
            val cache = ColumnIndexCache()
            while (cursor!!.moveToNext()) {
                val draftToot = cursorToDraftToot(cursor!!, cache)
                draftTootArrayList.add(draftToot)
            }
            cache.clear()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "findAll", e)
        } finally {
            cursor?.close()
        }
        return draftTootArrayList
    }

    companion object {
        // Database table
        val TABLE_NAME = "daftToot"
        val ID_FIELD_NAME = "id"
        val TEXT_FIELD_NAME = "text"
        val REPLY_TO_FIELD_NAME = "reply_to"
        val NSFW_FIELD_NAME = "nsfw"
        val SC_FIELD_NAME = "sc"
        val SPOILER_FIELD_NAME = "spoiler"
        /**
         * Used by onCreate and onUpgrade; text is the only not-null column, so a draft with null
         * text fails to insert and insertOrUpdate returns -1.
         */
        val DATABASE_CREATE = "create table " + TABLE_NAME + "(" + ID_FIELD_NAME + " integer primary key autoincrement, " + TEXT_FIELD_NAME + " text not null, " + REPLY_TO_FIELD_NAME + " text, " + NSFW_FIELD_NAME + " boolean, " + SPOILER_FIELD_NAME + " text, " + SC_FIELD_NAME + " boolean );"
        private val LOG_TAG = "DraftTootDataSource"
    }
}
