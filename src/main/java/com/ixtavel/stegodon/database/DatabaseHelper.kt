/*
 * Keeps one process-wide SQLiteOpenHelper and its writable database, shared by reference counting.
 * Each getHelper call takes the write lock, creates the helper if absent and bumps a counter, and
 * the first caller opens the writable database that the data source classes later fetch through
 * getDatabase. Each close decrements the counter and, once it reaches zero, drops the shared
 * helper and closes the database, so getHelper and close calls must be paired. onCreate builds the
 * three tables from the data sources' DDL strings, and onUpgrade adds tables that older schema
 * versions lack.
 */
package com.ixtavel.stegodon.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock

class DatabaseHelper
private constructor(private val mContext: Context) : SQLiteOpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION) {

    init {
        val DB_PATH = mContext.filesDir.parentFile.path + "/databases/"
    }

    fun createDatabase() {
        Log.i(DatabaseHelper::class.java!!.getName(), "createDatabase")
        checkDatabase()
    }

    // Looks the name up in sqlite_master; any matching row counts as the table existing, and the
    // cursor is closed on both paths.
    private fun isTableExists(db: SQLiteDatabase, tableName: String): Boolean {
        val cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        }
        return false
    }

    private fun checkDatabase(): Boolean {
        val dbFile = mContext.getDatabasePath(DATABASE_NAME)
        return dbFile.exists()
    }

    // Only the last holder's close really closes anything. Example: two getHelper calls then two
    // closes move the counter 2→1 (nothing closed) and then 1→0 (helper dropped, database and
    // helper closed).
    override fun close() {
        mHelperLocker.writeLock().lock()
        if (USAGE_COUNTER.decrementAndGet() == 0) {
            helper = null
            if (mDatabase != null) mDatabase!!.close()
            super.close()
        }
        mHelperLocker.writeLock().unlock()
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.i(DatabaseHelper::class.java!!.getName(), "onCreate")
        db.execSQL(ListHomeDataSource.DATABASE_CREATE)
        db.execSQL(DraftTootDataSource.DATABASE_CREATE)
        db.execSQL(MediaDataSource.DATABASE_CREATE)
    }

    // Branches on the old version only: from 2 the media table is added if absent, and versions 3
    // and above need no change.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when (oldVersion) {
            1 -> {
                db.execSQL(DraftTootDataSource.DATABASE_CREATE)
                db.execSQL(MediaDataSource.DATABASE_CREATE)
                if (!isTableExists(db, MediaDataSource.TABLE_NAME)) {
                    db.execSQL(MediaDataSource.DATABASE_CREATE)
                }
            }
            2 -> if (!isTableExists(db, MediaDataSource.TABLE_NAME)) {
                db.execSQL(MediaDataSource.DATABASE_CREATE)
            }
            else -> {
            }
        }
    }

    // Reads at most one row so the cursor's column list can be checked; any query error, such as a
    // missing table, is logged and reported as false.
    fun isFieldExist(tableName: String, fieldName: String, db: SQLiteDatabase): Boolean {
        var isExist = false
        var res: Cursor? = null
        try {
            res = db.rawQuery("Select * from $tableName limit 1", null)
            if (res!!.getColumnIndex(fieldName) != -1) {
                isExist = true
            }
        } catch (e: Exception) {
            Log.e(DatabaseHelper::class.java!!.getName(), e.message)
        } finally {
            try {
                res?.close()
            } catch (e: Exception) {
                Log.e(DatabaseHelper::class.java!!.getName(), e.message)
            }

        }
        return isExist
    }

    // Returns the database opened by the first getHelper; calling it before any getHelper fails on
    // the null assertion.
    fun getDatabase(): SQLiteDatabase {
        return mDatabase!!
    }

    companion object {

        private var helper: DatabaseHelper? = null
        private var mDatabase: SQLiteDatabase? = null

        val DATABASE_NAME = "stegodon.db"
        val DATABASE_VERSION = 3

        private val USAGE_COUNTER = AtomicInteger(0)
        private val mHelperLocker = ReentrantReadWriteLock()

        @Synchronized
        fun getHelper(context: Context): DatabaseHelper {
            mHelperLocker.writeLock().lock()
            // The first caller's context is kept for the helper's lifetime; later contexts are
            // ignored until the counter drops to zero.
            if (helper == null) {
                helper = DatabaseHelper(context)
            }
            // Only the 0→1 transition opens the database; later callers share the same instance.
            if (USAGE_COUNTER.incrementAndGet() == 1) mDatabase = helper!!.writableDatabase
            mHelperLocker.writeLock().unlock()
            return helper!!
        }
    }
}
