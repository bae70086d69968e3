/*
 * Reports whether the Compose host view class loads; any throwable gives false.
 */
package app.replay

internal object ComposeViewProbe: () -> Boolean {
    override fun invoke(): Boolean =
        try { Class.forName("androidx.compose.ui.platform.AndroidComposeView"); true } catch (_: Throwable) { false }
}
