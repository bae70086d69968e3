/*
 * Holds one public static int per identifier name in a single abstract class, so callers read them
 * as ResourceIds.name without creating an object. The fields are listed in ASCII name order, and
 * their values rise strictly in that same order, so each name maps to a distinct number.
 */
package ui.ids;

/**
 * Being abstract only blocks direct instantiation; there are no abstract methods, and a subclass
 * would share these same static fields rather than get copies.
 */
public abstract class ResourceIds {
   /**
    * The fields are not final, so they are not compile-time constants: the compiler cannot inline
    * them, they cannot be used as switch case labels, and any code may reassign one at run time,
    * which every later reader then sees.
    */
   public static int bg_bottom = 2131361899;
   public static int bg_end = 2131361900;
   public static int bg_start = 2131361901;
   public static int bg_top = 2131361902;
   /**
    * The values are not consecutive (2131361902 is followed by 2131361906), so no field's value
    * can be computed from its neighbour's.
    */
   public static int bottom_view = 2131361906;
   public static int btn_back = 2131361918;
   public static int btn_barcode_number = 2131361919;
   public static int btn_cancel = 2131361920;
   public static int btn_dialog_cancel = 2131361922;
   public static int btn_dialog_update = 2131361923;
   public static int btn_select_ok = 2131361926;
   public static int btn_select_type = 2131361927;
   public static int btn_title_left = 2131361928;
   public static int btn_title_right = 2131361929;
   public static int camera_preview = 2131361934;
   public static int cl_bottom_wrapper = 2131361954;
   public static int cl_top_wrapper = 2131361957;
   /**
    * gridView sorts before grid_image because uppercase V comes before underscore in ASCII, which
    * keeps the name order and the value order aligned.
    */
   public static int gridView = 2131362163;
   public static int grid_image = 2131362164;
   public static int header_view = 2131362171;
   public static int ib_back = 2131362179;
   public static int ib_close = 2131362180;
   public static int ib_select_album = 2131362181;
   public static int iv_store_update = 2131362209;
   public static int iv_video_icon = 2131362210;
   public static int keyboard_number = 2131362213;
   public static int keyboard_text = 2131362214;
   public static int listView = 2131362225;
   public static int ll_aof_wrapper = 2131362228;
   public static int ll_bottom_wrapper = 2131362230;
   public static int ll_button_area = 2131362231;
   public static int ll_title_center = 2131362238;
   public static int ll_title_left = 2131362239;
   public static int ll_title_right = 2131362240;
   public static int loading = 2131362244;
   public static int main = 2131362249;
   public static int main_view = 2131362250;
   public static int message = 2131362278;
   public static int parent = 2131362361;
   public static int progress = 2131362375;
   public static int rl_guide_wrapper = 2131362391;
   public static int rl_ib_back_wrapper = 2131362392;
   public static int rl_image_over = 2131362393;
   public static int rl_image_over_frame = 2131362394;
   public static int rl_scan = 2131362395;
   public static int rl_spinner = 2131362396;
   public static int rl_spinner_wrapper = 2131362397;
   public static int rl_title = 2131362398;
   public static int rl_tv_all = 2131362399;
   public static int rl_tv_picture = 2131362400;
   public static int rl_tv_video = 2131362401;
   public static int titlebar = 2131362513;
   public static int tv_album_title = 2131362533;
   public static int tv_all = 2131362534;
   public static int tv_barcode_notice = 2131362536;
   public static int tv_barcode_subtitle = 2131362537;
   public static int tv_barcode_title = 2131362538;
   public static int tv_dialog_message = 2131362544;
   public static int tv_dialog_title = 2131362545;
   public static int tv_gallery_title = 2131362546;
   public static int tv_guide = 2131362547;
   public static int tv_picture = 2131362552;
   public static int tv_title = 2131362559;
   public static int tv_video = 2131362565;
   public static int tv_viewfinder_text = 2131362566;
   public static int viewfinder = 2131362586;
   public static int wrapper = 2131362602;
   public static int zxing_barcode_scanner = 2131362606;
   public static int zxing_barcode_surface = 2131362607;
   public static int zxing_viewfinder_view = 2131362617;
}
