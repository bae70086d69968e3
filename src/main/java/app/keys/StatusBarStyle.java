/*
 * Maps configuration text to a status bar style, matching without regard to case.
 */
package app.keys;

import org.jetbrains.annotations.Nullable;

/**
 * Status bar look of the wait room, from the configuration's statusBarStyle text.
 */
public enum StatusBarStyle {
    AUTO("auto"),
    BLACK("black"),
    WHITE("white");

    private final String value;

    StatusBarStyle(String value) {
        this.value = value;
    }

    @Nullable
    public static StatusBarStyle fromValue(@Nullable String value) {
        for (StatusBarStyle style : values()) {
            // equalsIgnoreCase gives false for a null argument, so null or unrecognised text falls
            // through to the null return.
            if (style.value.equalsIgnoreCase(value)) return style;
        }
        return null;
    }
}
