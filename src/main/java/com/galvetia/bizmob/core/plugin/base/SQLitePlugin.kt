/*
 * Runs one SQLite action, chosen by the call's "id", against the shared SqliteInterface instance
 * and returns a JSON result through the plugin listener. handleCall passes the work to the
 * executor from SqliteInterface when one exists; otherwise it replies at once with a PLG001
 * failure. runSqlAction reads db_name, query, table, where, bind_array, args and callback from
 * "param", then dispatches on id to opening or closing the database, select, SQL execution, batch
 * execution, transaction control, or table-level insert, update and delete. Every path that does
 * not throw ends in the same listener.execute call. For an unknown id or a missing "param", that
 * call carries an empty result object.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import java.util.Locale
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2
import app.sqlite.SqliteInterface

/**
 * SQLite 액션을 처리
 * <br>동기/비동기 방식으로 처리할 때는 쓰레드를 사용
 * <p>
 * see also {@link BMCPlugin}
 */
class SQLitePlugin : BMCPlugin() {

    /**
     * getInstance()!! sits outside any try block, so a missing instance throws straight out of
     * handleCall.
     */
    override fun handleCall(json: JsonObject2?) {
        //sqlite init
        val db: SqliteInterface = SqliteInterface.getInstance()!!
        val exec = db.getExecutor()
        // When an executor is present, handleCall returns before the action runs, and the callback
        // field is assigned later on the executor's thread.
        if (exec != null) {
            // DB 처리가 필요할 때는 async접근한다.
            exec.execute {
                runSqlAction(json, this@SQLitePlugin)
            }
        } else {
            try {
                // Reads the callback only so that the PLG001 reply reaches it. A JsonException on
                // this path is printed and no reply is sent.
                val param = json!!.getJsonObject("param")
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
                val error = JsonObject2()
                error.put("code", "PLG001")
                error.put("message", "Unknown error")
                sendResult(false, JsonObject2(), error)
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private fun runSqlAction(json: JsonObject2?, plugin: SQLitePlugin) {
            try {
                var result: JsonObject2 = JsonObject2()
                // "id" is required. If it is missing, getString throws JsonException, the catch at
                // the end prints it, and no callback is made.
                val id = json!!.getString("id")
                if (json.has("param")) {
                    val param = json.getJsonObject("param")
                    // Parameters default to empty arrays and empty strings, so each action
                    // receives these defaults for keys the caller left out.
                    var bindArray: JsonArray? = JsonArray()
                    var args: JsonArray? = JsonArray()
                    var dbName = ""
                    if (param.has("db_name")) {
                        dbName = param.getString("db_name")
                    }
                    var query = ""
                    if (param.has("query")) {
                        query = param.getString("query")
                    }
                    var table = ""
                    if (param.has("table")) {
                        table = param.getString("table")
                    }
                    var where = ""
                    if (param.has("where")) {
                        where = param.getString("where")
                    }
                    if (param.has("bind_array")) {
                        bindArray = param.getJsonArray("bind_array")
                    }
                    if (param.has("args")) {
                        args = param.getJsonArray("args")
                    }
                    if (param.has("callback")) {
                        plugin.callback = param.getString("callback")
                    }
                    if (id != null) {
                        when (id) {
                            /** 데이터베이스 열기  */
                            "OPEN_DATABASE" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                result.put("result", db.openDatabase(dbName))
                            }
                            /** 데이터베이스 닫기  */
                            "CLOSE_DATABASE" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                result.put("result", db.closeDatabase())
                            }
                            /** SELECT쿼리 요청  */
                            "EXECUTE_SELECT" -> {
                                val resultString: String
                                // The bound variant is used only when bind_array has at least one
                                // element. With bind_array [] or no bind_array,
                                // executeSelect(query) runs.
                                resultString = if (bindArray != null && bindArray.length() > 0 && !bindArray.equals("")) {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    db.executeSelectBound(query, bindArray)
                                } else {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    db.executeSelect(query)
                                }
                                // The whole result object is replaced by the parsed select output,
                                // so that output must be JSON object text. If it is not,
                                // JsonException ends the call with no callback.
                                result = JsonObject2(resultString)
                            }
                            /** SQL Query 실행  */
                            "EXECUTE_SQL" -> {
                                // Routing is by substring on the lower-cased query, and "insert"
                                // is tested first. A statement containing both words, such as one
                                // that sets a column to the text 'insert', is routed to
                                // executeStatement.
                                val tmpQuery = query.lowercase(Locale.getDefault())
                                if (tmpQuery.contains("insert")) {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    val resultString = db.executeStatement(query, bindArray!!)
                                    result = JsonObject2(resultString)
                                } else if (tmpQuery.contains("update")) {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    val resultString = db.executeUpdate(query, bindArray)
                                    result = JsonObject2(resultString)
                                } else if (tmpQuery.contains("delete")) {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    val resultString = db.executeUpdate(query, bindArray)
                                    result = JsonObject2(resultString)
                                } else {
                                    val resultString: String
                                    // Uses the same element-count rule as the select branch to
                                    // choose between bound and raw execution.
                                    resultString = if (bindArray != null && bindArray.length() > 0 && !bindArray.equals("")) {
                                        val db: SqliteInterface = SqliteInterface.getInstance()!!
                                        db.executeSql(query, bindArray)
                                    } else {
                                        val db: SqliteInterface = SqliteInterface.getInstance()!!
                                        db.executeRawSql(query)
                                    }
                                    result = JsonObject2(resultString)
                                }
                            }
                            /** 다건 INSERT, 다건 SQLITE_EXECUTE_SQL  */
                            "EXECUTE_BATCH_SQL" -> {
                                val tmpQuery = query.lowercase(Locale.getDefault())

                                // Batch inserts return parsed JSON. Any other batch returns the
                                // raw string under "data".
                                if (tmpQuery.contains("insert")) {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    val resultString = db.executeBatchSql(query, bindArray!!)
                                    result = JsonObject2(resultString)
                                } else {
                                    val db: SqliteInterface = SqliteInterface.getInstance()!!
                                    val resultString = db.executeBatchSql(query, bindArray!!)
                                    // result is set to true here whatever executeBatchSql
                                    // returned.
                                    result.put("result", true)
                                    result.put("data", resultString)
                                }
                            }
                            /** 트랜잭션 시작  */
                            "BEGIN_TRANSACTION" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                // A false return adds an error_message next to the false result,
                                // so the caller gets a reason rather than only the flag.
                                val bln = db.beginTransaction()
                                result.put("result", bln)
                                if (!bln) result.put("error_message", "beginTransaction Not open DB")
                            }
                            /** 트랜잭션 종료  */
                            "END_TRANSACTION" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                result.put("result", db.endTransaction())
                            }
                            /** 트랜잭션 성공  */
                            "SET_TRANSACTION_SUCCESSFUL" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                result.put("result", db.setTransactionSuccessful())
                            }
                            /** Insert 문 호출  */
                            "INSERT" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                // args defaults to an empty array, so the !! only matters if
                                // getJsonArray produced null.
                                result.put("result", db.insert(table, args!!))
                            }
                            /** UPDATE 문 호출  */
                            "UPDATE" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                // Passes table, where, bind_array and args to update in that
                                // order.
                                result.put("result", db.update(table, where, bindArray!!, args!!))
                            }
                            /** DELETE 호출  */
                            "DELETE" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                val bln = db.delete(table, where, bindArray!!)
                                result.put("result", bln)
                                if (!bln) result.put("error_message", "")
                            }
                            /** 트랜젝셔 커밋  */
                            "COMMIT_TRANSACTION" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                val bln = db.commit()
                                result.put("result", bln)
                                if (!bln) result.put("error_message", "Not beginTransaction")
                            }
                            /** 트랜젝션 롤백  */
                            "ROLLBACK_TRANSACTION" -> {
                                val db: SqliteInterface = SqliteInterface.getInstance()!!
                                val bln = db.rollback()
                                result.put("result", bln)
                                if (!bln) result.put("error_message", "Not beginTransaction")
                            }
                            else -> {
                            }
                        }
                    }
                }
                // The reply goes through listener.execute with the stored callback rather than
                // sendResult, and it is sent even when result is still empty. listener!! throws if
                // no listener is set, and that exception is not caught here.
                plugin.listener!!.execute("callback", plugin.callback, result)
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }
}
