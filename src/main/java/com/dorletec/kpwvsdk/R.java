package com.dorletec.kpwvsdk;

/**
 * R
 * KPW SDK 에서 resources folder 내 element 를 access 하기 위해 사용
 */
public final class R {
    private R() {
    }

    public static final class id {
        public static int web_view = 2131362590;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_web_view = 2131558438;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131886113;
        public static int parsing_error = 2131886338;
        public static int parsing_error_no_data_found = 2131886339;
        public static int required_data_missing = 2131886347;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App = 2131952376;
        public static int Theme_FullScreen = 2131952406;
        public static int Theme_NoTitle = 2131952484;

        private style() {
        }
    }
}
