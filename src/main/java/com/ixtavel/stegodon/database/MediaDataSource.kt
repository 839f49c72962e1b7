/*
 * Stores Media rows in a SQLite table keyed by the media id string and linked to a toot through
 * the idToot column. Writes use insertWithOnConflict with replace, so writing an existing id
 * overwrites that row. Reads run a raw query and map each row through cursorToMedia with one
 * column-index cache per query. Any failure during a read is logged, and the cursor is closed in
 * finally. All methods share the database handle taken at construction.
 */
package com.ixtavel.stegodon.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.ixtavel.stegodon.entity.Media

class MediaDataSource(mDbHelper: DatabaseHelper) {
    companion object {
        val TABLE_NAME = "Media"
        val ID_FIELD_NAME = "id"
        val TYPE_FIELD_NAME = "type"
        val URL_FIELD_NAME = "url"
        val PREVIEW_FIELD_NAME = "preview_url"
        val TEXT_URL_FIELD_NAME = "text_url"
        val ID_TOOT_FIELD_NAME = "idToot"
        /**
         * Column order here differs from the order in insertOrUpdate, which does not matter
         * because ContentValues and cursorToMedia address columns by name.
         */
        val DATABASE_CREATE = "create table " + TABLE_NAME + "(" + ID_FIELD_NAME + " text primary key, " + TYPE_FIELD_NAME + " text, " + URL_FIELD_NAME + " text, " + PREVIEW_FIELD_NAME + " text, " + ID_TOOT_FIELD_NAME + " integer, " + TEXT_URL_FIELD_NAME + " text);"
        private val LOG_TAG: String = "DraftTootDataSource"
    }

    /**
     * Read once when the object is built, then used by every method.
     */
    private val mDatabase: SQLiteDatabase = mDbHelper.database

    fun insertOrUpdate(media: Media) {
        val values = ContentValues()
        values.put(ID_FIELD_NAME, media.id)
        values.put(TYPE_FIELD_NAME, media.type)
        values.put(URL_FIELD_NAME, media.url)
        values.put(PREVIEW_FIELD_NAME, media.previewUrl)
        values.put(TEXT_URL_FIELD_NAME, media.textUrl)
        values.put(ID_TOOT_FIELD_NAME, media.idToot)
        // CONFLICT_REPLACE removes any row with the same primary key before inserting, so two
        // calls with id "x" leave one row holding the second call's values.
        mDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun remove(media: Media) {
        // Matches on the primary key, so at most one row is deleted, and an unknown id deletes
        // nothing.
        mDatabase.delete(TABLE_NAME, ID_FIELD_NAME + " = ?", arrayOf(media.id.toString()))
    }

    fun removeByIdToot(idToot: Long) {
        // Deletes every media row whose idToot equals the argument, leaving other toots' media
        // untouched.
        mDatabase.delete(TABLE_NAME, ID_TOOT_FIELD_NAME + " = ?", arrayOf(idToot.toString()))
    }

    /**
     * Looks up columns by name through the cache rather than by fixed positions, so the mapping
     * does not depend on the column order that SELECT * returns.
     */
    private fun cursorToMedia(cursor: Cursor, cache: ColumnIndexCache): Media {
        val media = Media()
        media.id = cursor.getString(cache.getColumnIndex(cursor, ID_FIELD_NAME))
        media.url = cursor.getString(cache.getColumnIndex(cursor, URL_FIELD_NAME))
        media.previewUrl = cursor.getString(cache.getColumnIndex(cursor, PREVIEW_FIELD_NAME))
        media.type = cursor.getString(cache.getColumnIndex(cursor, TYPE_FIELD_NAME))
        media.textUrl = cursor.getString(cache.getColumnIndex(cursor, TEXT_URL_FIELD_NAME))
        media.idToot = cursor.getLong(cache.getColumnIndex(cursor, ID_TOOT_FIELD_NAME))
        return media
    }

    fun findAll(): ArrayList<Media> {
        val mediaList = ArrayList<Media>()
        // Sorting is on the text id, so it is lexicographic: "10" comes before "9".
        val query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + ID_FIELD_NAME

        var cursor: Cursor? = null
        try {
            cursor = mDatabase.rawQuery(query, null)
            // One cache per query lets column lookups be reused across rows, and it is cleared
            // after the loop ends.
            val cache = ColumnIndexCache()
            while (cursor!!.moveToNext()) {
                val media = cursorToMedia(cursor, cache)
                mediaList.add(media)
            }
            cache.clear()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "findAll", e)
        } finally {
            // Runs whether the loop finished or threw, so the cursor is released on both paths.
            if (cursor != null) {
                cursor.close()
            }
        }
        return mediaList
    }

    fun findAllByToot(idToot: Long): ArrayList<Media> {
        val mediaList = ArrayList<Media>()
        // idToot is a Long, so it goes into the SQL text as a plain number. With no ORDER BY, rows
        // come back in whatever order SQLite returns them.
        val query = "SELECT * FROM $TABLE_NAME WHERE $ID_TOOT_FIELD_NAME= $idToot"
        var cursor: Cursor? = null
        try {
            cursor = mDatabase.rawQuery(query, null)
            val cache = ColumnIndexCache()
            while (cursor!!.moveToNext()) {
                val media = cursorToMedia(cursor, cache)
                mediaList.add(media)
            }
            cache.clear()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "findAll", e)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return mediaList
    }

}
