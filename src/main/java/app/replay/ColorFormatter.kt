/*
 * Formats a color int as "#RRGGBB", dropping alpha: 0x80FF8800 becomes "#FF8800".
 */
package app.replay

@SuppressWarnings("MagicNumber")
internal abstract class ColorFormatter {
    companion object {
        fun toHexColor(color: Int): String {
            return "#${String.format("%06X", 0xFFFFFF and color)}"
        }
    }
}
