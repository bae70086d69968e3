/*
 * Wraps one SQLite handle held in the companion object and gives callers open, close, transaction
 * control and SQL execution, taking JSON arrays as input and answering with JSON text. A caller
 * opens a database by name first, and most other methods then work on that same handle, reporting
 * failure when no handle is open. A shared flag tracks transactions: beginTransaction sets it;
 * commit, endTransaction, rollback and closeDatabase clear it; and openDatabase checks it. The
 * execute methods compile or run SQL, bind JSON values by their type, and return a JSON string
 * with a result flag plus rows, a count or an error.
 */
package app.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import app.log.AppLog
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import path.AppPathProvider
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Typical call order is openDatabase, optionally beginTransaction, any of the execute, insert,
 * update or delete calls, then commit or rollback, and closeDatabase when done.
 */
class SqliteInterface {
    /**
     * State lives in the companion object, so every SqliteInterface instance shares one database
     * handle, one transaction flag and one executor.
     */
    companion object {
        private const val TAG = "SqliteInterface"
        /**
         * The single open database, null until openDatabase succeeds and null again after
         * closeDatabase.
         */
        private var sqliteDb: SQLiteDatabase? = null
        /**
         * True from beginTransaction until commit, endTransaction, rollback or closeDatabase;
         * commit consults it before ending a transaction.
         */
        private var btransaction = false
        /**
         * Created eagerly with the companion, so getInstance has an instance to return from the
         * first call on.
         */
        private var instance = SqliteInterface()

        fun getInstance(): SqliteInterface {
            if (instance == null) {
                SqliteInterface.instance = SqliteInterface()
            }
            return instance
        }

        /**
         * Read once when the companion is initialised; names without "sdcard" are appended to it,
         * both when opening and when rollback reopens.
         */
        private val pathPrefix = BMCLocalFileProvider.getUriPrefix()
        private val defaultDbName = "bizMOB"
        /**
         * Remembered by openDatabase so rollback can reopen the same file; starts as
         * defaultDbName.
         */
        private var lastDbName = defaultDbName

        /**
         * One worker thread, so tasks handed to it through getExecutor run one at a time in
         * submission order.
         */
        private val executor: Executor = Executors.newSingleThreadExecutor()
    }

    /**
     * Fixed text placed in error_message when no database is open; executeUpdate uses it for every
     * failure.
     */
    private val msgError = "Database open required."

    /**
     * Returns the shared handle as it stands, which is null when nothing is open.
     */
    fun getDatabase(): SQLiteDatabase? {
        AppLog.debug(TAG, "Handle : $sqliteDb")
        return sqliteDb
    }

    //	# ******************************************************************************
    //	# Function 명 : openDatabase
    //	# Parameter     : dbName
    //	#
    //	# Return        : 성공(true), 실패(false)
    //	#
    //	# ******************************************************************************
    fun openDatabase(dbName: String): Boolean {
        // No database is opened while the transaction flag is set; the open one stays as it is.
        if (btransaction) {
            return false
        }
        // An open handle is closed before the database is opened again.
        if (sqliteDb != null) {
            sqliteDb!!.close()
            AppLog.info(TAG, "already open!!  - close and reopen")
        }
        // Stored before opening so that rollback reopens this same name.
        lastDbName = dbName
        // A name containing "sdcard" is used unchanged as a full path. Any other name is appended
        // to the provider path prefix, so "bizMOB" opens pathPrefix + "bizMOB".
        if (dbName.contains("sdcard")) {
            sqliteDb = SQLiteDatabase.openDatabase(
                lastDbName,
                null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY
            )
            AppLog.info(TAG, "openDatabase (" + lastDbName + ") : " + sqliteDb)
        } else {
            sqliteDb = SQLiteDatabase.openDatabase(
                "$pathPrefix$lastDbName", null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY
            )
            AppLog.info(TAG, "openDatabase ($pathPrefix$lastDbName) : $sqliteDb")
        }
        // SQLiteDatabase.openDatabase throws when the file cannot be opened or created, so such a
        // failure leaves this method as an exception rather than a false return.
        return sqliteDb != null
    }

    //	# ******************************************************************************
    //	# Function 명 : beginTransaction
    //	#
    //	# param         : -
    //	# Return        : 성공(true), 실패(false)
    //	#
    //	# ******************************************************************************
    fun beginTransaction(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "beginTransaction sqliteDb==null")
            return false
        }
        try {
            // A second begin while the flag is set first ends the running transaction; unless
            // setTransactionSuccessful was called for it, its changes are rolled back before the
            // new one starts.
            if (btransaction) {
                AppLog.info(TAG, "already started!!")
                sqliteDb!!.endTransaction()
            }
            btransaction = true
            sqliteDb!!.beginTransaction()
            AppLog.info(TAG, "beginTransaction!!")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    //	# ******************************************************************************
    //	# Function 명 : closeDatabase
    //	#
    //	# Parameter     : -
    //	#
    //	# Return        :
    //	#                  true : Success
    //	#
    //	# ******************************************************************************
    fun closeDatabase(): Boolean {
        // Closing with no handle counts as success, so the call can be repeated.
        if (sqliteDb == null) {
            AppLog.info(TAG, "already closed!!")
            return true
        }
        sqliteDb!!.close()
        sqliteDb = null
        // Clearing the flag lets a later openDatabase proceed.
        btransaction = false
        AppLog.info(TAG, "closeDatabase!!")
        return true
    }

    //	# ******************************************************************************
    //	# Function 명 : commit
    //	#
    //	# Return        : 성공(true), 실패(false)
    //	# ******************************************************************************
    fun commit(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "commit sqliteDb == null")
            return false
        }
        // Only logged; the platform call below still runs and, with no transaction in progress,
        // throws, so false is returned.
        if (!btransaction) {
            AppLog.info(TAG, "commit  btransaction == false")
        }
        try {
            // Marks the transaction so that endTransaction in the finally block writes its changes
            // instead of rolling them back; beginTransaction, two insert calls, then commit keeps
            // both rows.
            sqliteDb!!.setTransactionSuccessful()
            AppLog.info(TAG, "commit")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // endTransaction is called only when this class began a transaction, and the flag is
            // cleared in every case, even after a failure.
            if (btransaction) {
                sqliteDb!!.endTransaction()
            }
            btransaction = false
        }
    }

    /**
     * Runs one UPDATE per object in data, each with the same where clause and arguments, so every
     * object is applied to the same rows and a later object overwrites columns an earlier one set.
     */
    fun update(
        table: String?,
        whereClause: String?,
        whereArgs: JsonArray,
        data: JsonArray
    ): Boolean {
        try {
            // Arguments are turned into strings by type: ["a", 5, true] becomes ["a", "5",
            // "true"]. An element of any other type leaves null in its slot.
            val whereArgArray = arrayOfNulls<String>(whereArgs.length())

            for (i in 0 until whereArgs.length()) {
                if (whereArgs.get(i) is String) {
                    whereArgArray[i] = whereArgs.getString(i)
                } else if (whereArgs.get(i) is Int) {
                    whereArgArray[i] = whereArgs.getInt(i).toString()
                } else if (whereArgs.get(i) is Boolean) {
                    whereArgArray[i] = whereArgs.getBoolean(i).toString()
                }
            }

            for (k in 0 until data.length()) {
                val values = ContentValues()
                val objs = data.getObject(k)
                val keys = objs.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Only String, Int and Boolean values are copied; a key holding another type
                    // is left out of ContentValues, so that column is not touched.
                    if (objs.get(key) is String) {
                        values.put(key, objs.getString(key))
                    } else if (objs.get(key) is Int) {
                        values.put(key, objs.getInt(key))
                    } else if (objs.get(key) is Boolean) {
                        values.put(key, objs.getBoolean(key))
                    }
                }
                // A null table or no open handle throws here, which the catch turns into false;
                // the count of changed rows is not kept.
                sqliteDb!!.update(table!!, values, whereClause, whereArgArray)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Deletes with the where clause, converting its arguments the same way update does; any
     * exception, including one from having no open handle, gives false.
     */
    fun delete(table: String?, whereClause: String?, whereArgs: JsonArray): Boolean {
        try {
            val whereArgArray = arrayOfNulls<String>(whereArgs.length())

            for (i in 0 until whereArgs.length()) {
                if (whereArgs.get(i) is String) {
                    whereArgArray[i] = whereArgs.getString(i)
                } else if (whereArgs.get(i) is Int) {
                    whereArgArray[i] = whereArgs.getInt(i).toString()
                } else if (whereArgs.get(i) is Boolean) {
                    whereArgArray[i] = whereArgs.getBoolean(i).toString()
                }
            }
            sqliteDb!!.delete(table!!, whereClause, whereArgArray)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Inserts one row per object in data with the same String, Int and Boolean filtering as
     * update, so [{"id":1,"name":"a"},{"id":2}] inserts two rows, the second with name unset.
     */
    fun insert(table: String?, data: JsonArray): Boolean {
        try {
            for (k in 0 until data.length()) {
                val values = ContentValues()
                val objs = data.getObject(k)
                val keys = objs.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (objs.get(key) is String) {
                        values.put(key, objs.getString(key))
                    } else if (objs.get(key) is Int) {
                        values.put(key, objs.getInt(key))
                    } else if (objs.get(key) is Boolean) {
                        values.put(key, objs.getBoolean(key))
                    }
                }
                // The row id returned by insert is not checked, so true means no exception was
                // thrown; outside a transaction, rows inserted before an exception stay written.
                sqliteDb!!.insert(table!!, null, values)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    //	# ******************************************************************************
    //	# Function 명 : endTransaction
    //	#
    //	# Return        : 성공(true), 실패(false)
    //	# ******************************************************************************
    fun endTransaction(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "endTransaction sqliteDb==null")
            return false
        }
        AppLog.info(TAG, "endTransaction")
        // Ends the transaction whatever the flag says; unless setTransactionSuccessful was called
        // since beginTransaction, its changes are rolled back.
        sqliteDb!!.endTransaction()
        btransaction = false
        return true
    }

    //	# ******************************************************************************
    //	# Function 명 : setTransactionSuccessful
    //	#
    //	# Return        : 성공(true), 실패(false)
    //	# ******************************************************************************
    fun setTransactionSuccessful(): Boolean {
        if (sqliteDb == null) {
            AppLog.info(TAG, "endTransaction sqliteDb==null")
            return false
        }
        try {
            // Refuses without the flag, so only a transaction begun through this class can be
            // marked.
            if (!btransaction) {
                AppLog.info(TAG, "btransaction is null!!")
                return false
            }
            // Only marks the transaction; nothing is kept until endTransaction or commit ends it.
            sqliteDb!!.setTransactionSuccessful()
            AppLog.info(TAG, "setTransactionSuccessful!!")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun rollback(): Boolean {
        AppLog.info(TAG, "rollback Enter")
        if (sqliteDb == null) {
            AppLog.info(TAG, "rollback sqliteDb == null")
            return false
        }
        try {
            if (!btransaction) {
                AppLog.info(TAG, "rollback  btransaction == false")
            }
            // Cleared first, so the flag is false afterwards even if endTransaction throws.
            btransaction = false
            // Ending without the success mark discards everything done since beginTransaction;
            // with no transaction in progress this call throws, and false is returned with the
            // handle still open.
            sqliteDb!!.endTransaction()
            // The handle is closed and a fresh one opened, so callers keep a usable database after
            // the rollback.
            sqliteDb!!.close()
            // Reopen at the same path that openDatabase used
            val dbPath = if (lastDbName.contains("sdcard")) lastDbName else "$pathPrefix$lastDbName"
            sqliteDb = SQLiteDatabase.openDatabase(
                dbPath, null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY
            )
            AppLog.info(TAG, "rollback")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Compiles the query, binds bindArgs in order and returns JSON such as
     * {"affected_number":2,"result":true} for an UPDATE that changed two rows.
     */
    fun executeUpdate(query: String?, bindArgs: JsonArray?): String {  // statement, bind, affectedNumber, result
        var statement: SQLiteStatement? = null
        val rtnData = JsonObject2()
        // A null bindArgs counts as zero arguments, so the query runs with no bindings.
        val rowCount = bindArgs?.length() ?: 0

        try {
            statement = sqliteDb!!.compileStatement(query)

            for (i in 0 until rowCount) {
                // Parameters are 1-based, hence i + 1. Strings, nulls and fractional numbers are
                // bound as such; every other value is bound as a long.
                if (bindArgs!!.get(i) is String) {
                    statement.bindString(i + 1, bindArgs.getString(i))
                } else if (bindArgs.get(i) == null) {
                    statement.bindNull(i + 1)
                } else if (bindArgs.get(i) is Double) {
                    statement.bindDouble(i + 1, bindArgs.getDouble(i))
                } else {
                    statement.bindLong(i + 1, bindArgs.getLong(i))
                }
            }

            // executeUpdateDelete returns the number of rows changed by an UPDATE or DELETE.
            val affected = statement.executeUpdateDelete()
            rtnData.putInt("affected_number", affected)
            rtnData.putBoolean("result", true)

        } catch (e: Exception) {
            // Any failure, including having no open handle, yields result false, affected_number 0
            // and the fixed msgError text, whatever the actual cause.
            e.printStackTrace()
            try {
                rtnData.putBoolean("result", false)
                rtnData.putInt("affected_number", 0)
                rtnData.put("error_message", msgError)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        } finally {
            // Closed in every case; it stays null if compileStatement itself failed.
            statement?.close()
        }
        return rtnData.toString()
    }

    /**
     * Runs the query without bindings and returns
     * {"data":{"result_set":{"rows":[...]}},"result":true} with one JSON object per row, keyed by
     * column name.
     */
    fun executeSelect(query: String): String {
        AppLog.info(TAG, "executeSelect:$query")

        var cursor: Cursor? = null

        val iData = JsonArray()
        val result = JsonObject2()
        val data = JsonObject2()
        val resultSet = JsonObject2()

        try {
            resultSet.put("rows", iData)
            data.put("result_set", resultSet)
            result.put("data", data)
            result.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With no handle the reply carries result false and msgError, and the query is not run.
        if (sqliteDb == null) {
            try {
                result.putBoolean("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }

        try {
            // No selection arguments are passed, so the query text must carry any values itself.
            cursor = sqliteDb!!.rawQuery(query, null)

            val column_array = cursor.columnNames
            // The index of each column is looked up once by name and reused for every row.
            val columnIndexes = IntArray(column_array.size)

            for (i in columnIndexes.indices) {
                columnIndexes[i] = cursor.getColumnIndex(column_array[i])
            }

            while (cursor.moveToNext()) {
                val rows = JsonObject2()
                for (i in column_array.indices) {
                    // Every value is read as text, so integer 7 becomes "7", and SQL NULL becomes
                    // the string "null".
                    if (cursor.getString(columnIndexes[i]) != null) {
                        rows.put(column_array[i], cursor.getString(columnIndexes[i]))
                    } else {
                        rows.put(column_array[i], "null")
                    }
                }
                // Rows are logged only at a level below Log.DEBUG, such as Log.VERBOSE.
                if (AppPathProvider.getLogLevel() < Log.DEBUG) {
                    AppLog.info(TAG, rows.toString())
                }
                iData.add(rows)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.putBoolean("result", false)
                // The exception object itself is stored under error_message.
                result.put("error_message", e)
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }
        } finally {
            try {
                // Closing is guarded separately so a failure there does not replace the reply.
                cursor?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result.toString()
    }

    /**
     * Same reply shape as executeSelect, but strBindArray supplies the selection arguments for the
     * query's placeholders.
     */
    fun executeSelectBound(query: String, strBindArray: JsonArray): String {
        var cursor: Cursor? = null
        val iData = JsonArray()
        val result = JsonObject2()
        val data = JsonObject2()
        val resultSet = JsonObject2()

        try {
            resultSet.put("rows", iData)
            data.put("result_set", resultSet)
            result.put("data", data)
            result.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            try {
                result.putBoolean("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }

        AppLog.info(TAG, "executeSelect:$query    $strBindArray")

        var bindArgs: Array<String?>? = null

        try {
            val rowCount = strBindArray.length()

            // An empty array leaves bindArgs null, so the query runs with no arguments.
            if (rowCount > 0) {
                bindArgs = arrayOfNulls(rowCount)
                for (i in 0 until rowCount) {
                    // Each value is passed as its toString() text, so [3, "x"] binds "3" and "x".
                    bindArgs[i] = strBindArray.get(i).toString()
                }
            }
        } catch (e1: JsonException) {
            e1.printStackTrace()
            try {
                result.putBoolean("result", false)
                result.put("error_message", "JSONException")
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        try {
            cursor = sqliteDb!!.rawQuery(query, bindArgs)

            val column_array = cursor.columnNames
            val columnIndexes = IntArray(column_array.size)

            for (i in columnIndexes.indices) {
                columnIndexes[i] = cursor.getColumnIndex(column_array[i])
            }
            AppLog.info(TAG, "getCount:" + cursor.count)
            // Numbers each logged row from 0 so log lines can be matched to rows; it only advances
            // while rows are being logged.
            var loggedRows = 0L
            while (cursor.moveToNext()) {
                val rows = JsonObject2()
                for (i in column_array.indices) {
                    if (cursor.getString(columnIndexes[i]) != null) {
                        rows.put(column_array[i], cursor.getString(columnIndexes[i]))
                    } else {
                        rows.put(column_array[i], "null")
                    }
                }
                if (AppPathProvider.getLogLevel() < Log.DEBUG) {
                    AppLog.info(TAG, "$loggedRows:$rows")
                    loggedRows++
                }

                iData.add(rows)
            }
            result.putBoolean("result", true)

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.putBoolean("result", false)
                result.put("error_message", e)
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }

        } finally {
            try {
                cursor?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // The whole reply is also logged at levels below Log.DEBUG.
        if (AppPathProvider.getLogLevel() < Log.DEBUG) {
            AppLog.info(TAG, result.toString())
        }
        return result.toString()
    }

    /**
     * Runs one compiled statement once per inner array of strBindArray, so "INSERT INTO t
     * VALUES(?,?)" with [[1,"a"],[2,"b"]] runs two inserts and reports affected_number 2.
     */
    fun executeBatchSql(query: String, strBindArray: JsonArray): String {
        if (AppPathProvider.getLogLevel() < Log.DEBUG) {
            AppLog.info(TAG, "executeBatchSql:$query   $strBindArray")
        }

        val result = JsonObject2()
        val data = JsonObject2()

        try {
            result.putBoolean("result", true)
            result.put("data", data)
            data.putInt("affected_number", 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With no handle, data gets code PLG001 and the reply gets msgError and result false;
        // nothing runs.
        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                data.put("code", "PLG001")
                result.put("error_message", msgError)
                result.putBoolean("result", false)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        val rowCount = strBindArray.length()

        // An empty outer array is refused with the same code and the text "rowCount is 0".
        if (rowCount < 1) {
            AppLog.info(TAG, "rowCount is 0!!")
            try {
                data.put("code", "PLG001")
                result.put("error_message", "rowCount is 0")
                result.putBoolean("result", false)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        var statement: SQLiteStatement? = null
        var executedCount = 0

        try {
            // Compiled once and reused, so every inner array must fit the same placeholders.
            statement = sqliteDb!!.compileStatement(query)

            for (i in 0 until rowCount) {
                val bindArgs = strBindArray.getArray(i)
                val bindArgsSize = bindArgs.length()
                // Bindings on a statement stay set between executions, so an inner array shorter
                // than a previous one leaves the earlier values in the remaining positions.
                for (j in 0 until bindArgsSize) {
                    if (bindArgs.get(j) is String) {
                        statement.bindString(j + 1, bindArgs.getString(j))
                    } else if (bindArgs.get(j) == null) {
                        statement.bindNull(j + 1)
                    } else if (bindArgs.get(j) is Double) {
                        statement.bindDouble(j + 1, bindArgs.getDouble(j))
                    } else {
                        statement.bindLong(j + 1, bindArgs.getLong(j))
                    }
                }
                statement.execute()
                // Counts executions that finished; this is the affected_number reported, a count
                // of statements run rather than of rows changed.
                executedCount++
            }

        } catch (e: Exception) {
            // A failure stops the loop; unless beginTransaction was called, rows executed before
            // it stay written. Three inner arrays with the second failing report affected_number
            // 1.
            e.printStackTrace()
            try {
                result.putBoolean("result", false)
                result.put("error_message", e)
                data.put("code", "PLG001")
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }

        } finally {
            try {
                // The count is written before close, so it is recorded even if closing throws.
                data.putInt("affected_number", executedCount)
                statement!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result.toString()
    }

    /**
     * Runs the same loop over inner arrays as executeBatchSql but returns only the result flag
     * and, on failure, error_message, with no count or code.
     */
    fun executeBatchSqlNoData(query: String, strBindArray: JsonArray): String {
        if (AppPathProvider.getLogLevel() < Log.DEBUG) {
            AppLog.info(TAG, "executeBatchSql:$query   $strBindArray")
        }

        val result = JsonObject2()

        try {
            result.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.putBoolean("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        val rowCount = strBindArray.length()

        if (rowCount < 1) {
            AppLog.info(TAG, "rowCount is 0!!")
            try {
                result.putBoolean("result", false)
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        var statement: SQLiteStatement? = null

        try {
            statement = sqliteDb!!.compileStatement(query)

            for (i in 0 until rowCount) {
                val bindArgs = strBindArray.getArray(i)
                val bindArgsSize = bindArgs.length()
                for (j in 0 until bindArgsSize) {
                    if (bindArgs.get(j) is String) {
                        statement.bindString(j + 1, bindArgs.getString(j))
                    } else if (bindArgs.get(j) == null) {
                        statement.bindNull(j + 1)
                    } else if (bindArgs.get(j) is Double) {
                        statement.bindDouble(j + 1, bindArgs.getDouble(j))
                    } else {
                        statement.bindLong(j + 1, bindArgs.getLong(j))
                    }
                }
                statement.execute()
            }
            result.putBoolean("result", true)

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.putBoolean("result", false)
                result.put("error_message", e)
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }

        } finally {
            try {
                statement!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result.toString()
    }

    /**
     * Returns the shared single-thread executor; callers that submit every database call to it get
     * them run one after another on one thread.
     */
    fun getExecutor(): Executor {
        return executor
    }

    /**
     * Binds a flat array to one statement and executes it once. Failures are reported as an error
     * object {"code":"PLG001","message":"Unknown error"} instead of error_message, and no count is
     * returned.
     */
    fun executeStatement(query: String, strBindArray: JsonArray): String {
        if (AppPathProvider.getLogLevel() < Log.DEBUG) {
            AppLog.info(TAG, "executeSql:$query   $strBindArray")
        }

        val result = JsonObject2()

        try {
            result.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.putBoolean("result", false)
                val temp = JsonObject2()
                temp.put("code", "PLG001")
                temp.put("message", "Unknown error")
                result.put("error", temp)
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        val rowCount = strBindArray.length()

        var statement: SQLiteStatement? = null

        try {
            statement = sqliteDb!!.compileStatement(query)

            // Each element i goes to placeholder i + 1 by its type, so [5, "a", 1.5, null] binds a
            // long, a string, a double and NULL to ?1 through ?4.
            for (i in 0 until rowCount) {
                if (strBindArray.get(i) is String) {
                    statement.bindString(i + 1, strBindArray.getString(i))
                } else if (strBindArray.get(i) == null) {
                    statement.bindNull(i + 1)
                } else if (strBindArray.get(i) is Double) {
                    statement.bindDouble(i + 1, strBindArray.getDouble(i))
                } else {
                    statement.bindLong(i + 1, strBindArray.getLong(i))
                }
            }
            statement.execute()

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.putBoolean("result", false)
                val temp = JsonObject2()
                temp.put("code", "PLG001")
                temp.put("message", "Unknown error")
                result.put("error", temp)
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }

        } finally {
            statement?.close()
        }
        return result.toString()
    }

    /**
     * Executes one statement with flat bindings. affected_number is 1 on success and 0 on failure:
     * it says whether the statement ran, not how many rows it changed, so an UPDATE touching ten
     * rows still reports 1. executeUpdate gives the actual row count.
     */
    fun executeSql(query: String, strBindArray: JsonArray): String {
        if (AppPathProvider.getLogLevel() < Log.DEBUG) {
            AppLog.info(TAG, "executeSql:$query   $strBindArray")
        }

        val result = JsonObject2()
        val data = JsonObject2()

        try {
            data.putInt("affected_number", 0)
            result.put("data", data)
            result.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.putBoolean("result", false)
                result.put("error_message", msgError)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        val rowCount = strBindArray.length()
        var effect = 0

        var statement: SQLiteStatement? = null

        try {
            statement = sqliteDb!!.compileStatement(query)

            for (i in 0 until rowCount) {
                if (strBindArray.get(i) is String) {
                    statement.bindString(i + 1, strBindArray.getString(i))
                } else if (strBindArray.get(i) == null) {
                    statement.bindNull(i + 1)
                } else if (strBindArray.get(i) is Double) {
                    statement.bindDouble(i + 1, strBindArray.getDouble(i))
                } else {
                    statement.bindLong(i + 1, strBindArray.getLong(i))
                }
            }
            statement.execute()
            result.putBoolean("result", true)
            effect = 1
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                effect = 0
                result.putBoolean("result", false)
                result.put("error_message", e)
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }

        } finally {
            try {
                // Written in finally so the reply carries the figure whether execution succeeded
                // or not.
                data.putInt("affected_number", effect)
            } catch (e: JsonException) {
                e.printStackTrace()
            }

            statement?.close()
        }
        return result.toString()
    }

    /**
     * Runs the text with no bindings and reports affected_number 1 on success; on failure it keeps
     * 0 and stores the exception under error_message.
     */
    fun executeRawSql(query: String): String {
        if (AppPathProvider.getLogLevel() < Log.DEBUG) {
            AppLog.info(TAG, "executeSql:$query")
        }

        val result = JsonObject2()
        val data = JsonObject2()

        try {
            data.putInt("affected_number", 0)
            result.put("data", data)
            result.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sqliteDb == null) {
            AppLog.info(TAG, "executeSelect need to open db!!")
            try {
                result.put("error_message", msgError)
                result.putBoolean("result", false)
                return result.toString()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        }

        try {
            // execSQL takes a single statement and is not meant for SELECT, so queries that return
            // rows belong in executeSelect.
            sqliteDb!!.execSQL(query)
            data.putInt("affected_number", 1)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                result.put("error_message", e)
                result.putBoolean("result", false)
            } catch (se1: JsonException) {
                se1.printStackTrace()
            }

        }
        return result.toString()
    }
}
