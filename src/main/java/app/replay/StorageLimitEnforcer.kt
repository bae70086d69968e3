/*
 * Measures the replay storage directory and, when the total exceeds the configured limit, deletes
 * the stored files of whole session groups in ascending order of the number after
 * "replay-sequence-". The total comes from a breadth-first walk over all nested files, but
 * grouping and deletion only use top-level entries. The last remaining group is never deleted,
 * even if it alone exceeds the limit.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import java.io.File
import java.util.LinkedList

internal class StorageLimitEnforcer(private val sessionReplay: SessionReplay) {
    suspend fun run() {
        val totalSize = this.sessionReplay.storage.storageDir.let { directory ->
            when {
                // A missing directory counts as zero bytes, and a path that is a plain file counts
                // as its own length.
                !directory.exists() -> 0L
                !directory.isDirectory -> directory.length()
                else -> {
                    val stack = LinkedList<File>()
                    stack.add(directory)
                    var accum = 0L

                    // The LinkedList acts as a FIFO queue: directories are queued, file lengths
                    // are added, and empty or unlistable directories add nothing.
                    while (stack.isNotEmpty()) {
                        val file = stack.removeAt(0)
                        if (!file.exists()) continue

                        val children = file.listFiles()
                        if (children.isNullOrEmpty()) continue

                        for (child in children) {
                            if (child.isDirectory) {
                                stack.add(child)
                            } else {
                                accum += child.length()
                            }
                        }
                    }
                    accum
                }
            }
        }
        if (totalSize <= this.sessionReplay.storageLimitBytes) {
            return
        }

        val groups = mutableListOf<String>()
        val idsBySession = mutableMapOf<String, MutableList<String>>()
        // Only top-level names are grouped, oldest session first. Files in subdirectories count
        // toward the total but are not grouped.
        this.sessionReplay.storage.storageDir.listFiles()?.map { file -> file.name }.orEmpty()
            .sortedBy { it.substringAfter("replay-sequence-").substringBefore('-').toLongOrNull() ?: 0L }.forEach { id ->
            val sessionId = id.substring(0, id.lastIndexOf('-'))
            // The group key is the name up to its last hyphen, so replay-sequence-42-3 sorts by 42
            // and joins group replay-sequence-42. Names with no parsable number sort as 0, and
            // groups keep first-seen order.
            val entry = idsBySession[sessionId]
            if (entry == null) {
                groups.add(sessionId)
                idsBySession[sessionId] = mutableListOf(id)
            } else {
                entry.add(id)
            }
        }

        var remainingBytes = totalSize
        // Keeping at least one group protects the newest session, and remainingBytes drops only by
        // the sizes of deleted files.
        while (groups.size > 1 && remainingBytes > this.sessionReplay.storageLimitBytes) {
            val sessionId = groups.removeAt(0)
            this.sessionReplay.sessionReplayLogger.info("Storage limit reached, removing storage of $sessionId")
            idsBySession[sessionId]?.asSequence()?.forEach { id ->
                try {
                    val storage = this.sessionReplay.storage
                    val file = File(storage.storageDir, id)
                    val size = if (!file.exists()) {
                        storage.logger.warn(StoredDataMissingMessage(id))
                        -1L
                    } else {
                        file.length()
                    }
                    // A missing file yields -1 and, like a zero-length file, does not lower the
                    // total; deleteFile is still called on it.
                    if (size > 0) {
                        remainingBytes -= size
                    }
                    this.sessionReplay.storage.deleteFile(id)
                } catch (e: Throwable) {
                    // A failure on one file is logged, and the rest of that session's files are
                    // still processed.
                    this.sessionReplay.sessionReplayLogger.warn(BlockClearErrorLog(e))
                }
            }
        }
    }

}
