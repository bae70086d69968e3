/*
 * Holds the string keys shared across the SDK: header names that double as Intent extra keys,
 * result extra keys returned to the launching app, the timestamp pattern used when signing
 * requests, the page message marker that ends a session, and locale codes.
 */
package com.dorletec.kpwvsdk;

/**
 * Constant
 */
class Constant {
    /**
     * Each value is read as a Bundle key from the launching Intent and, for most of them, also
     * sent as an HTTP request header or written back as a result extra, so changing a value
     * changes every one of those contracts.
     */
    static class Header {
        public static final String X_KM_PROJECT_ID = "X-KM-Project-Id";
        public static final String X_KM_ACCESS_KEY = "X-KM-Access-Key";
        public static final String X_KM_SECRET_KEY = "X-KM-Secret-Key";
        public static final String X_KM_TRAN_TIME = "X-KM-Tran-Time";
        public static final String X_KM_CORRELATION_ID = "X-KM-Correlation-Id";
        public static final String X_KM_TRAN_TOKEN = "X-KM-Tran-Token";
        public static final String X_KM_SDK_VERSION = "X-KM-SDK-Version";
        public static final String X_KM_LOCALE = "X-KM-Locale";
        public static final String X_KM_USER_ID = "X-KM-User-Id";
        public static final String X_KM_MERCHANT_ID = "X-KM-Merchant-Id";
        public static final String X_KM_AMOUNT = "X-KM-Amount";
        public static final String X_KM_PRODUCT_NAME = "X-KM-Product-Name";
        public static final String X_KM_CARD_PAR = "X-KM-Card-Par";
        public static final String X_KM_MODULE_URL = "X-KM-ModuleURL";
        public static final String X_KM_DATA = "X-KM-Data";
        public static final String X_KM_STATUS = "X-KM-Status";
        public static final String X_KM_BANK_CODE = "X-KM-Bank-Code";
        public static final String X_KM_BANK_ACCOUNT_NUMBER = "X-KM-Bank-Account-Number";
    }

    static class Common {
        /**
         * Pattern formatted in GMT by Utility.getFormattedDate, giving fourteen digits from year
         * down to second.
         */
        public static final String TRANSACTION_TIME_FORMAT = "yyyyMMddHHmmss";
        public static final String SDK_ERROR_MSG = "sdkErrorMessage";
        public static final String PHYSICAL_CARD_NO = "physicalCardNo";
        public static final String MOBILE_CARD_NO = "mobileCardNo";
        public static final String PAYMENT_SUCCESS = "paymentSuccess";
        public static final String PAYMENT_CODE = "paymentCode";
        public static final String PAYMENT_DESCRIPTION = "paymentDescription";
    }

    static class WebViewMessage {
        /**
         * postMessage finishes the screen when the raw message text contains this substring
         * anywhere.
         */
        public static final String CLOSE_WVM = "CloseWebView";
    }

    static class Locale {
        public static final String KOREAN = "ko";
        public static final String ENGLISH = "en";
    }
}
