/*
 * Keeps replay events on disk as delimiter-terminated records in app-private files, with the
 * current file name and the sequence counter in SharedPreferences. writeEvents serializes through
 * the EventStorage subclass's session and appends to the current file, rotating via
 * createNewFileUri when the size limit would be passed; readLines splits a file back into records.
 * Subclasses must be EventStorage, since both paths cast this to it.
 */
package app.replay

import logging.log
import android.content.Context
import android.content.SharedPreferences
import com.amplitude.android.sessionreplay.Diagnostics
import java.io.File

@SuppressWarnings("RestrictedApi", "TooManyFunctions")
abstract class PersistentStorage(
    private val context: Context,
    private val maxFileSize: Long = Companion.MAX_FILE_SIZE,
    private val delimiter: String = "\u0000",
    val logger: SessionReplayLogger,
) : StorageContract {
    private val storagePrefix = "amplitude-session-replay"
    private val storageKey = "replay-sequence"
    private val preferences: SharedPreferences = context.getSharedPreferences("$storagePrefix-$storageKey", Context.MODE_PRIVATE)
    val storageDir: File = storageDirectory()

    override fun getUploadHistory(): String? {
        return preferences.getString("upload-history", null)
    }

    override fun writeEvents(data: Any) {
        val dataList = listOf(data)
        var currentFileUri = getString(CURRENT_FILE_URI_KEY) ?: createNewFileUri()
        var currentNumBytes: Long = 0

        try {
            // Only MessageData is packed, through the session's packFn; other input becomes null
            // and is dropped below.
            val serialized = dataList.map { event ->
                when (event) {
                    is MessageData -> {
                        (this as EventStorage).session.packFn(event)
                    }

                    else -> {
                        null
                    }
                }
            }

            val filtered = serialized.mapNotNull { payload ->
                if (payload == null) {
                    logger.delegate?.log("Failed to serialize data");
                    return@mapNotNull null;
                }

                // A payload holding the delimiter would split into several records in readLines,
                // so it is refused.
                if (payload.contains(delimiter)) {
                    logger.delegate?.log("Data contains delimiter, rejecting data");
                    Diagnostics.trackError("DelimiterInData", "PersistentStorage");
                    return@mapNotNull null;
                }

                // Counted in UTF-8 bytes, the charset appendText uses, so the size check matches
                // the bytes written.
                val payloadByteSize = TextUtils.utf8Length(payload);
                currentNumBytes += payloadByteSize;
                logger.verbose(ByteSizeMessage(payloadByteSize));
                return@mapNotNull payload;
            }

            // Every record is terminated by the delimiter so that later appends stay separable
            val joined = filtered.joinToString(delimiter, postfix = delimiter)
            val file = File(storageDir, currentFileUri)
            // 9000000 existing bytes plus a 500000-byte batch passes 9437184 (9 MiB), so the batch
            // goes to a newly named file.
            val shouldUseNewTemp = file.length() + currentNumBytes > maxFileSize;

            val currentFile = if (shouldUseNewTemp) {
                currentFileUri = createNewFileUri()
                File(storageDir, currentFileUri)
            } else {
                file
            }

            // Parent directories are made first because appending to a file fails if they are
            // missing.
            if (!currentFile.exists()) {
                currentFile.parentFile?.mkdirs()
                currentFile.createNewFile()
            }
            try {
                // If every payload was dropped, joined is a lone delimiter, which readLines later
                // skips as an empty record.
                currentFile.appendText(joined)
                logger.debug(FileWriteLog(currentFile));
            } catch (t: Throwable) {
                Diagnostics.trackError(t, "PersistentStorage")
                logger.error(FileWriteErrorLog(t));
            }

        } catch (e: Throwable) {
            logger.error(FileWriteErrorMessage(e))
        }
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }


    /**
     * Returns false with an error log when the file is already gone.
     */
    override fun deleteFile(uri: String): Boolean {
        val file = File(storageDir, uri)
        if (!file.exists()) {
            logger.error(MissingDataLog(uri));
            return false;
        }

        return file.delete();
    }

    private fun storageDirectory(): File {
        return context.getDir(storagePrefix, Context.MODE_PRIVATE);
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    override fun createNewFileUri(): String {
        val currentFileUri = getString(CURRENT_FILE_URI_KEY);
        val replayStorage = this as EventStorage
        // The name takes the sequence before increment: session 123, sequence 4 gives
        // replay-sequence-123-4, and 5 is saved.
        val newFileUri = "$storageKey-${replayStorage.session.sessionId}-${replayStorage.sequence++}";
        replayStorage.putString(replayStorage.sequenceKey, replayStorage.sequence.toString());
        preferences.edit().putString(CURRENT_FILE_URI_KEY, newFileUri)
            .apply();

        // The replaced file is deleted only when readLines finds no records or no file at all.
        currentFileUri?.let { fileUri ->
            readLines(fileUri)?.takeIf { it.isNotEmpty() } ?: deleteFile(fileUri);
        }

        return newFileUri;
    }

    fun readLines(fileUri: String): ArrayList<String>? {
        val file = File(storageDir, fileUri)
        val data =
            if (!file.exists()) {
                logger.error(MissingStoredDataLog(key = fileUri))
                null
            } else {
                file.readText()
            }
        if (data == null) return null
        // The piece after the final delimiter is empty and dropped, as are any empty records.
        return data.split(delimiter).filterTo(ArrayList()) { it.isNotEmpty() }
    }

    companion object {
        const val MAX_FILE_SIZE = 9 * 1024 * 1024L // 9MB
        const val CURRENT_FILE_URI_KEY = "persistent-storage-current-file-uri"
    }

}
