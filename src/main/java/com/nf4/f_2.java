package com.nf4;

/**
 * The field is public and not final, so readers see the latest assignment.
 */
public abstract class f_2 {
    // 레이아웃 리소스 ID
    public static int webview_quavifen = 2131558564;
}
