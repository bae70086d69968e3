/*
 * Writes one diagnostic log entry listing the class, field and method handles held by
 * ComposeReflectionCache, followed by how long gathering them took. Nothing is read or built
 * unless the cache's isEnabled value is true. Each line prints an entry's value through a string
 * template, so its text is whatever that value's string form gives.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import kotlin.time.TimeSource

class ReflectionLogger(private val replay: SessionReplay) {
    fun log() {
        // Taken from the replay before the flag check, though used only when enabled.
        val logger = replay.sessionReplayLogger
        val isLogEnabled = ComposeReflectionCache.isEnabled.value
        // When disabled, no entry is read and nothing is logged.
        if (isLogEnabled) {
            val builder = StringBuilder()
            // The mark is taken before the first entry is read, so the time covers every read and
            // the text building.
            val timeStart = TimeSource.Monotonic.markNow()
            builder.appendLine("Reflection utils")
            builder.appendLine("Root Owner class: ${ComposeReflectionCache.rootOwnerClass.value}")
            builder.appendLine("getRoot Method: ${ComposeReflectionCache.rootMethod.value}")
            builder.appendLine("LayoutNode class: ${ComposeReflectionCache.layoutNodeClass.value}")
            builder.appendLine("ComposeCanvas class: ${ComposeReflectionCache.composeCanvasClass.value}")
            builder.appendLine(
                "LayoutNode children Field: ${ComposeReflectionCache.layoutNodeChildrenField.value}",
            )
            builder.appendLine(
                "LayoutNode children Method: ${ComposeReflectionCache.layoutNodeChildrenMethod.value}",
            )
            builder.appendLine(
                "LayoutNode measure policy: ${ComposeReflectionCache.measurePolicyField.value}",
            )
            builder.appendLine("NodeChain class: ${ComposeReflectionCache.nodeChainClass.value}")
            builder.appendLine(
                "NodeChain head field: ${ComposeReflectionCache.nodeChainHeadField.value}",
            )
            builder.appendLine(
                "LayoutNode nodes field: ${ComposeReflectionCache.layoutNodeNodesField.value}",
            )
            builder.appendLine(
                "Node chain current field: ${ComposeReflectionCache.nodeChainCurrentField.value}",
            )
            builder.appendLine(
                "Modifier.Node child field: ${ComposeReflectionCache.modifierChildField.value}",
            )
            builder.appendLine(
                "Modifier.Node kindSet field: ${ComposeReflectionCache.modifierKindSetField.value}",
            )
            builder.appendLine(
                "Modifier.Node coordinator method: ${ComposeReflectionCache.modifierCoordinatorMethod.value}",
            )
            builder.appendLine(
                "BackwardsCompatNode class: ${ComposeReflectionCache.backwardsCompatNodeClass.value}",
            )
            builder.appendLine(
                "BackwardsCompatNode.Element field: ${ComposeReflectionCache.backwardsCompatElementField.value}",
            )
            builder.appendLine(
                "Owned layer draw: ${ComposeReflectionCache.ownedLayerDrawMethod.value}",
            )
            // Read after the last entry, so the appended time counts all of them; the time line is
            // appended without a trailing newline.
            val timeEnd = timeStart.elapsedNow()
            val message = builder.append("Reflection utils time: $timeEnd").toString()
            // The message is complete before logging, so the lambda only returns it.
            logger.log { message }
        }
    }
}
