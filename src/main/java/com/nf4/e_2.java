package com.nf4;

/**
 * The field is public and not final, so any code can reassign it.
 */
public abstract class e_2 {
    // WebView 리소스 ID
    public static int webView = 2131362589;
}
