/*
 * Pairs each key return outcome with a numeric code and a fixed message: SUCCESS carries 200 and
 * FAILURE carries 500.
 */
package app.keys;

import org.jetbrains.annotations.NotNull;

public enum KeyReturnStatus {
    SUCCESS(200, "Key Return Successful"),
    FAILURE(500, "Key Return Failed");

    private final int code;
    @NotNull
    private final String message;

    KeyReturnStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
