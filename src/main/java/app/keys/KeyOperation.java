package app.keys;

/**
 * Key 操作类
 */

public enum KeyOperation {
    REQUEST_KEY(5101), // Key 请求
    RENEW_KEY(5002),   // Key 更新
    REFRESH_KEY(5003), // Key 刷新
    RETURN_KEY(5004);  // Key 注销

    /**
     * This is fixed per constant at construction and read only through getCode.
     */
    private final int code;

    KeyOperation(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
