/*
 * Creates or extracts zip archives for bridge requests with id "MAKE_ZIPFILE" or
 * "EXTRACT_ZIPFILE". handleCall reads the source and target from "param" and resolves each through
 * FileUtil.resolvePath with a type that defaults to "external". It ensures the target's parent
 * directory exists, then calls zipFile or unzipFile. The outcome is written into one returnResult
 * object holding result, file_path and, on failure, a PLG001 error. The finally block always
 * delivers returnResult to listener with the callback, including after early returns.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.file.FileUtil
import app.file.ZipUtil
import app.log.AppLog
import java.io.File
import java.io.IOException
import json.*
import json.JsonException
import json.JsonObject2

class ZipPlugin : BMCPlugin() {
    private var param: JsonObject2? = null
    private val TAG = "ZipPlugin"
    /**
     * Creates every directory before the last '/' and returns that path; "/a/b/out.zip" gives
     * "/a/b". With no slash, or only a slash at index 0, the result is "".
     */
    private fun createParentDirectory(name: String): String {
        val lastSlash = name.lastIndexOf('/')
        var result = ""
        if (lastSlash > 0) {
            result = name.substring(0, lastSlash)
        }
        val target = File(result)
        if (target.exists() == false) {
            target.mkdirs()
        }
        return result
    }


    /**
     * Marks returnResult as failed with PLG001, result false and the given file_path.
     */
    private fun reportError(returnResult: JsonObject2, errorTargetPath: String) {
        try {
            val error = JsonObject2()
            error.put("code", "PLG001")
            error.put("message", "Unknown error")
            returnResult.put("error", error)
            returnResult.put("result", false)
            returnResult.put("file_path", errorTargetPath)
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }


    public override fun handleCall(json: JsonObject2?) {
        // Shared by every branch and sent in the finally block, so each branch only fills it in.
        var returnResult = JsonObject2()

        // 어떤 경로로 끝나도 결과를 콜백으로 전달한다
        try {
            val sourcePath: String
            var targetPath: String
            val targetPathType: String
            val param: JsonObject2
            val id: String
            // A missing param, callback or id, or a failed resolvePath, records an error with an
            // empty path and returns; the finally block still sends the result.
            try {
                param = json!!.getJsonObject("param")
                callback = param.getString("callback")
                val rawSourcePath = if ((param.has("source_path")) == true) param.getString("source_path") else ""
                val sourcePathType =
                    if ((param.has("source_path_type")) == true) param.getString("source_path_type") else "external"
                sourcePath = FileUtil.resolvePath(sourcePathType, rawSourcePath)
                id = json.getString("id")
            } catch (e: Exception) {
                reportError(returnResult, "")
                return
            }

            // Any other id leaves returnResult empty, and it is still sent.
            if (id == "MAKE_ZIPFILE") {
                targetPath = try {
                    if ((param.has("target_path")) == true) param.getString("target_path") else ""
                } catch (e: Exception) {
                    reportError(returnResult, "")
                    return
                }
                try {
                    targetPathType =
                        if ((param.has("target_path_type")) == true) param.getString("target_path_type") else "external"
                    targetPath = FileUtil.resolvePath(targetPathType, targetPath)

                    try {
                        createParentDirectory(targetPath)
                    } catch (ignore: Exception) {
                    }

                    // A false return reports file_path as "", while an exception reports the
                    // resolved targetPath through reportError.
                    if (zipFile(sourcePath, targetPath) == true) {
                        returnResult.put("result", true)
                        returnResult.put("file_path", targetPath)
                    } else {
                        val error = JsonObject2()
                        error.put("code", "PLG001")
                        error.put("message", "Unknown error")
                        returnResult.put("error", error)
                        returnResult.put("result", false)
                        returnResult.put("file_path", "")
                    }
                } catch (e: Exception) {
                    reportError(returnResult, targetPath)
                }
            } else if (id == "EXTRACT_ZIPFILE") {
                targetPath = try {
                    if ((param.has("target_directory")) == true) param.getString("target_directory") else ""
                } catch (e: Exception) {
                    reportError(returnResult, "")
                    return
                }
                try {
                    targetPathType =
                        if ((param.has("target_directory_type")) == true) param.getString("target_directory_type") else "external"
                    targetPath = FileUtil.resolvePath(targetPathType, targetPath)

                    try {
                        createParentDirectory(targetPath)
                    } catch (ignore: Exception) {
                    }

                    // unzipFile either returns true or throws, so a missing archive or an
                    // extraction error ends in the catch below.
                    if (unzipFile(sourcePath, targetPath) == true) {
                        returnResult.put("result", true)
                        returnResult.put("file_path", targetPath)
                    } else {
                        val error = JsonObject2()
                        error.put("code", "PLG001")
                        error.put("message", "Unknown error")
                        returnResult.put("error", error)
                        returnResult.put("result", false)
                        returnResult.put("file_path", "")
                    }
                } catch (e: Exception) {
                    reportError(returnResult, targetPath)
                }
            }
        } finally {
            // Runs on every path, including the early returns, so exactly one callback is sent per
            // request.
            listener!!.execute("callback", callback, returnResult)
        }

    }


    /**
     * Creates the output directory before checking the source, so it exists even when the archive
     * is missing.
     */
    @Throws(IOException::class)
    fun unzipFile(sourcePath: String?, targetPath: String?): Boolean {
        val unzipFile = File(sourcePath)
        val outputDirectory = File(targetPath)

        if (outputDirectory.exists() == false) {
            outputDirectory.mkdirs()
        }

        if (unzipFile.exists() == false) {
            AppLog.info(TAG, "file not found : $unzipFile")
            throw IOException("File not found : $unzipFile")
        }

        try {
            // Failures are printed and rethrown for handleCall to report.
            ZipUtil.unzipFile(unzipFile, outputDirectory)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Deletes an existing target first, so a failed zip never leaves the previous archive behind.
     * Returns false for a missing source or an IOException; other exceptions propagate.
     */
    fun zipFile(sourcePath: String?, targetPath: String?): Boolean {
        val zipFile = File(sourcePath)
        val outputFile = File(targetPath)

        if (outputFile.exists() == true) {
            outputFile.delete()
        }

        if (zipFile.exists() == false) {
            return false
        }

        try {
            ZipUtil.zipFile(zipFile, outputFile)
            return true
        } catch (e1: IOException) {
            e1.printStackTrace()
            return false
        }
    }


}
