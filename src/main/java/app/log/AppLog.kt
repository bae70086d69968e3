/*
 * Collects tagged log lines at debug, info, verbose and error levels and sends each one to a
 * LogListener, an optional in-memory buffer, an optional external file and an optional
 * JsEventDispatcher. A message reaches the listener, buffer and file only when logLevel is below
 * that level's constant, so a lower logLevel means more output. Dispatch to logUtil ignores the
 * level. The starting level is read from storage when the object first loads: "dev" gives FILTER
 * (3), and anything else gives ERROR (7).
 */
package app.log

import android.annotation.SuppressLint
import android.text.TextUtils
import android.webkit.ConsoleMessage
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import json.*
import json.JsonObject2


/**
 * Android
 * Log Class
 */
object AppLog {
    const val DONTLOGGING = 8
    const val ERROR = 7
    const val WARN = 6
    const val INFO = 5
    const val DEBUG = 4
    /** 필터용  */
    const val FILTER = 3
    const val VERBOSE = 2

    private val logger: LogListener = DefaultLogListener()

    /** 현재 로그레벨  */
    var logLevel: Int = DONTLOGGING
        private set

    /** 개발서버용 로그레벨 for 웹로그 */
    private val strLogLevel: String = BMCManager.getStorage()!!.logLevel

    /** Web Log TAG */
    const val WEB_TAG = "  FOR_WEB"

    /** 현재 시간 표현  */
    val timestamp: String
        @SuppressLint("SimpleDateFormat")
        get() {
            val mSimpleDateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS")
            val mDate = Calendar.getInstance().time
            return mSimpleDateFormat.format(mDate)
        }

    /** 로그레벨 설정  */
    fun updateLogLevel(level: Int) {
        // Stores one less than the given level so the strict < checks admit that level:
        // updateLogLevel(INFO) sets 4, which lets info (4 < 5) and error through but not debug (4
        // < 4 fails).
        logLevel = level - 1
    }

    /** 저장된 설정으로 로그레벨 갱신 */
    @JvmStatic
    fun refreshLogLevel() {
        val logVal = BMCManager.getStorage()!!.logLevel
        // Because this goes through updateLogLevel, "dev" ends as 2 (VERBOSE) and anything else as
        // 6, whereas the init block sets 3 and 7.
        return updateLogLevel(if (logVal == "dev") FILTER else ERROR);
    }

    /**
     * Runs after strLogLevel is assigned, since object properties and init blocks initialise in
     * declaration order.
     */
    init {
        logLevel = if (strLogLevel == "dev") FILTER else ERROR
    }

    /** 콘솔 로그 레벨 */
    val consoleLogLevel: Array<ConsoleMessage.MessageLevel> = arrayOf<ConsoleMessage.MessageLevel>(
        ConsoleMessage.MessageLevel.ERROR,
        ConsoleMessage.MessageLevel.WARNING,
        ConsoleMessage.MessageLevel.TIP
    )

    /** log */
    @JvmField
    var logging: Boolean = false
    /** buffer */
    @JvmField
    var logBuffer: StringBuffer = StringBuffer(1024 * 1024)
    /** log util */
    @JvmStatic
    var logUtil: JsEventDispatcher? = null


    @JvmStatic
    fun debug(tag: String?, msg: String?) {
        // Passes only for a logLevel of 3 or below; the non-dev default of 7 skips the listener,
        // buffer and file here.
        if (logLevel < DEBUG) {
            logger.debug(tag, msg)
            if (logging)
                logBuffer.append("$timestamp D/$tag: $msg")
            if (isWriteFile)
                writeLog("$timestamp D/$tag: $msg")
        }
        // Dispatch happens at every level, even when the branch above was skipped.
        if (logUtil != null) {
            val logParams = JsonObject2()
            logParams.put("log_level", "d")
            logParams.put("log", "$timestamp D/$tag: $msg")
            logUtil!!.dispatch("log", logParams)
        }

    }

    @JvmStatic
    fun error(tag: String?, msg: String?) {
        if (logLevel < ERROR) {
            logger.error(tag, msg)
            if (logging)
                logBuffer.append("$timestamp E/$tag: $msg")

        }
        // Unlike the other methods, the file write sits outside the level check, so errors reach
        // the file whenever isWriteFile is set.
        if (isWriteFile) writeLog("$timestamp E/$tag: $msg")

        if (logUtil != null) {
            val logParams = JsonObject2()
            logParams.put("log_level", "e")
            logParams.put("log", "$timestamp E/$tag: $msg")
            logUtil!!.dispatch("log", logParams)
        }
    }

    @JvmStatic
    fun verbose(tag: String?, msg: String?) {
        // At exactly VERBOSE the message carries WEB_TAG; at other levels below DEBUG the plain
        // text goes out, and at DEBUG or above only the dispatch below runs.
        if (logLevel == VERBOSE) {
            logger.debug(tag, msg + WEB_TAG)
            if (logging)
                logBuffer.append("$timestamp F/$tag: $msg$WEB_TAG")
            if (isWriteFile) writeLog("$timestamp F/$tag: $msg$WEB_TAG")

        } else if(logLevel < DEBUG){
            logger.debug(tag, msg)
            if (logging)
                logBuffer.append("$timestamp F/$tag: $msg")
            if (isWriteFile) writeLog("$timestamp F/$tag: $msg")

        }

        if (logUtil != null) {
            val logParams = JsonObject2()
            logParams.put("log_level", "f")
            logParams.put("log", "$timestamp F/$tag: $msg")
            logUtil!!.dispatch("log", logParams)
        }


    }

    @JvmStatic
    fun info(tag: String?, msg: String?) {
        if (logLevel < INFO) {
            logger.info(tag, msg)
            if (logging)
                logBuffer.append("$timestamp I/$tag: $msg")
            if (isWriteFile) writeLog("$timestamp I/$tag: $msg")

        }

        if (logUtil != null) {
            val logParams = JsonObject2()
            logParams.put("log_level", "i")
            logParams.put("log", "$timestamp I/$tag: $msg")
            logUtil!!.dispatch("log", logParams)
        }

    }

    /**
     * External 파일로 쓰기 기능
     */
    private var fileNm = "app_log.txt"
    /**
     * Empty when there is no context or no external files directory, which makes writeLog do
     * nothing.
     */
    private val path: String get() = BMCInit.context?.getExternalFilesDir(null)?.absolutePath?.let { "$it/log" } ?: ""

    var isWriteFile: Boolean = false


    fun writeLog(message: String?) {
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileNm)
        ) {
			 Thread{ writeToFile(message) }.run()

        }
    }


    private fun writeToFile(message: String?) {
        val file = File(path)
        if (!file.exists()) file.mkdirs()
        // Appends when the file already exists; otherwise FileWriter creates it.
        val existFlag = File(path, fileNm).exists()
        try {
            val fw = FileWriter(File(path, fileNm), existFlag)
            val bw = BufferedWriter(fw)
            bw.write("$message\n")
            bw.close()


        } catch (e: IOException) {
            // Write failures are only printed and never rethrown to the logging caller.
            e.printStackTrace()
        }
    }
}
