/*
 * Pairs each queue-entry outcome with a numeric code and a fixed message. 200 is success, 300 is a
 * bypass after an error, and the 49x codes are a closed room or a canceled wait. Both values are
 * fixed per constant and are only read through the getters.
 */
package app.keys;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of a queue entry, handed to the caller's callback as a code and a message.
 */
public enum ActionCode {
    SUCCESS(200, "Entry Successful"),
    BYPASS(300, "Bypassed On Error"),
    CLOSED_PRE_WAIT(495, "Pre-wait Room Closed"),
    CLOSED_POST_WAIT(496, "Post-wait Room Closed"),
    CLOSED_BLOCK(497, "Block Room Closed"),
    CLOSED_MACRO_BLOCK(498, "Macro Block Room Closed"),
    CANCELED_WAIT(499, "Waiting Canceled");

    private final int code;
    @NotNull
    private final String message;

    ActionCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
