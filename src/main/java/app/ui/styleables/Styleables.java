/*
 * Groups attribute id arrays with each attribute's index within its array:
 * LoadingImageView_imageAspectRatio is 1, so it selects that array's second entry. All fields are
 * mutable statics.
 */
package app.ui.styleables;

public abstract class Styleables {
    public static int[] LoadingImageView = new int[]{2130968798, 2130969211, 2130969212};

    public static int LoadingImageView_circleCrop = 0;
    public static int LoadingImageView_imageAspectRatio = 1;
    public static int LoadingImageView_imageAspectRatioAdjust = 2;

    public static int[] SignInButton = new int[]{2130968735, 2130968880, 2130969638};

    public static int SignInButton_buttonSize = 0;
    public static int SignInButton_colorScheme = 1;
    public static int SignInButton_scopeUris = 2;
}
