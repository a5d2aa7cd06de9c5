/*
 * Keeps one process-wide SQLite helper for the camera database, whose single tasks table is
 * described once by a SQLTable built in the companion initializer. Callers get the helper through
 * getInstance(context) and then insert, query or delete rows. Each of these opens the writable
 * database and hands the work to the shared SQLTable, which also supplies the CREATE statement
 * when the database file is first made.
 */
package com.elletia.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.elletia.library.util.Logger

/**
 * The private constructor means instances come only from getInstance(context), always for
 * camera.db at schema version 1.
 */
class CameraDBHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "camera.db", null, 1) {
    companion object {
        /**
         * Volatile so that a helper stored by setInstance is seen by other threads doing the
         * unlocked first check in getInstance(context).
         */
        @Volatile
        private var instance: CameraDBHelper? = null
        /**
         * Assigned in the companion initializer, which runs before any helper exists, so onCreate
         * and the row methods can rely on it.
         */
        private lateinit var taskTable: SQLTable
        private const val TABLE_TASK = "tasks"

        /**
         * Double-checked locking: the outer check skips the lock once a helper exists, and the
         * inner check under the class lock stops two threads that both saw null from each building
         * one. Only the context from the first call is used; later contexts are ignored.
         */
        fun getInstance(context: Context): CameraDBHelper {
            if (getInstance() == null) {
                synchronized(CameraDBHelper::class.java) {
                    if (getInstance() == null) {
                        setInstance(CameraDBHelper(context))
                    }
                }
            }
            return getInstance()!!
        }

        fun getInstance(): CameraDBHelper? {
            return instance
        }

        /**
         * Can replace or clear the shared helper; after it is set to null, the next
         * getInstance(context) builds a new one.
         */
        fun setInstance(instance: CameraDBHelper?) {
            Companion.instance = instance
        }

        /**
         * id is the one primary key, and both id and media_path are NOT NULL; every other column
         * accepts null.
         */
        init {
            val builder = SQLTable.Builder()
            builder.setTableName(TABLE_TASK)
            builder.addColumn("id", SQLTable.PropertyType.INTEGER, true, false)
            builder.addColumn("start_time", SQLTable.PropertyType.INTEGER, false, true)
            builder.addColumn("media_store_id", SQLTable.PropertyType.INTEGER, false, true)
            builder.addColumn("media_path", SQLTable.PropertyType.TEXT, false, false)
            builder.addColumn("progress_status", SQLTable.PropertyType.INTEGER, false, true)
            builder.addColumn("progress_percentage", SQLTable.PropertyType.INTEGER, false, true)
            builder.addColumn("jpeg_rotation", SQLTable.PropertyType.INTEGER, false, true)
            taskTable = builder.build()
        }
    }

    /**
     * SQLiteOpenHelper calls this only when camera.db does not yet exist, on the first open.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        Logger.d("CameraDBHelper", "sql create")
        sqLiteDatabase?.execSQL(taskTable.createTable())
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * id is removed so SQLite assigns it through AUTOINCREMENT. CameraInfoEntity.convert always
     * puts an id (0 by default), so without this a second insert would reuse that value. This
     * changes the caller's ContentValues. The result is the new row id, or -1 if the insert
     * failed.
     */
    fun insert(contentValues: ContentValues): Long {
        contentValues.remove("id")
        Logger.d("CameraDBHelper", "insert:$contentValues")
        val db = writableDatabase
        return taskTable.insert(db, contentValues)
    }

    /**
     * If either columnName or what is null, every row is returned; orderBy is passed through as
     * the ORDER BY clause. The caller owns the returned Cursor and must close it.
     */
    fun query(columnName: String?, what: String?, orderBy: String?): Cursor {
        Logger.d(
            "CameraDBHelper",
            "query———columnName:$columnName,what:$what"
        )
        val db = writableDatabase
        return taskTable.query(db, columnName, what, orderBy)
    }

    /**
     * Removes every row whose columnName equals what.
     */
    fun delete(columnName: String, what: String) {
        Logger.d(
            "CameraDBHelper",
            "delete———columnName:$columnName,what:$what"
        )
        val db = writableDatabase
        taskTable.delete(db, columnName, what)
    }
}
