/*
 * Describes one SQLite table as an ordered list of columns and produces its CREATE statement, plus
 * insert, delete and single-column equality queries. A Builder collects the name and the columns,
 * and build() passes them to the constructor. The init block copies the column names into
 * allColumns, so every query returns all columns in declaration order.
 */
package com.elletia.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.util.ArrayList

class SQLTable(private val tableName: String, private val columnInfoList: ArrayList<ColumnInfo>) {
    private val allColumns: Array<String>

    enum class PropertyType {
        INTEGER,
        REAL,
        TEXT,
        BLOB
    }

    /**
     * isPrimary adds PRIMARY KEY AUTOINCREMENT; a false isNullable adds NOT NULL.
     */
    class ColumnInfo(
        internal val name: String, internal val type: PropertyType,
        internal val isPrimary: Boolean, internal val isNullable: Boolean
    )

    class Builder {
        private var name: String? = null
        private val columnInfoList = ArrayList<ColumnInfo>()

        fun setTableName(tableName: String): Builder {
            this.name = tableName
            return this
        }

        fun addColumn(
            columnName: String, type: PropertyType,
            primary: Boolean, nullable: Boolean
        ): Builder {
            columnInfoList.add(ColumnInfo(columnName, type, primary, nullable))
            return this
        }

        /**
         * Throws if setTableName was never called; the column list may be empty.
         */
        fun build(): SQLTable {
            if (name == null) {
                throw NullPointerException()
            }
            return SQLTable(name!!, columnInfoList)
        }

    }

    /**
     * Example: id (INTEGER, primary, not nullable) then media_path (TEXT, not nullable) gives
     * "CREATE TABLE IF NOT EXISTS tasks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,media_path
     * TEXT NOT NULL);". A comma is added only between columns, and IF NOT EXISTS makes a repeat
     * run do nothing.
     */
    fun createTable(): String {
        var sql = "CREATE TABLE IF NOT EXISTS $tableName ("

        for (i in columnInfoList.indices) {
            val info = columnInfoList[i]
            sql += info.name + " " + info.type.name
            if (info.isPrimary) {
                sql += " PRIMARY KEY AUTOINCREMENT"
            }
            if (!info.isNullable) {
                sql += " NOT NULL"
            }
            if (i < columnInfoList.size - 1) {
                sql += ","
            }
        }
        sql += ");"
        return sql
    }

    /**
     * A filter is applied only when both columnName and what are given. The value is bound as a ?
     * argument, while the column name is pasted into the clause.
     */
    fun query(database: SQLiteDatabase, columnName: String?, what: String?, orderBy: String?): Cursor {
        return if (columnName != null && what != null) {
            database.query(
                tableName, allColumns, columnName + "=?",
                arrayOf(what), null, null, orderBy
            )
        } else {
            database.query(tableName, allColumns, null, null, null, null, orderBy)
        }
    }

    fun insert(database: SQLiteDatabase, contentValues: ContentValues): Long {
        return database.insert(tableName, null, contentValues)
    }

    /**
     * The number of deleted rows that SQLiteDatabase.delete returns is discarded.
     */
    fun delete(database: SQLiteDatabase, columnName: String, what: String) {
        database.delete(tableName, "$columnName=?", arrayOf(what))
    }

    init {
        allColumns = Array(columnInfoList.size) { "" }
        for (i in allColumns.indices) {
            allColumns[i] = columnInfoList[i].name
        }
    }
}
