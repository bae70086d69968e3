/*
 * Holds integer ids under layout-style names as public static fields; they are not final, so any
 * code can reassign them.
 */
package app.resource;

public abstract class LayoutIds {
    public static int activity_main = 2131558432;
    public static int activity_slide_fragment = 2131558436;
    public static int activity_image_viewer = 2131558430;
    public static int simple_list_item = 2131558561;
    public static int activity_device_regist = 2131558429;
    public static int activity_network_setting = 2131558434;
}
