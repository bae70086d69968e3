package com.nf4;

public abstract class R {
    /**
     * The field is public and not final, so any code can reassign it.
     */
    public abstract static class id {
        // WebView 리소스 ID
        public static int webView = 2131362589;
    }

    /**
     * The field is public and not final, so readers see the latest assignment.
     */
    public abstract static class layout {
        // 레이아웃 리소스 ID
        public static int webview_quavifen = 2131558564;
    }
}
