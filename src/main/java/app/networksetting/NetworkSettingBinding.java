/*
 * Gathers the 81 views that one settings-style layout must contain and exposes them as final
 * fields, with the layout's ConstraintLayout root kept behind getRoot. Control runs one way. The
 * inflate overloads build the view tree from LayoutIds.activity_network_setting. bind then looks
 * up every child by its ViewIds constant in a fixed sequence and throws on the first one it cannot
 * find. Only after every lookup succeeds does the private constructor store the references. The
 * instance has no mutable state of its own: everything a caller changes lives in the views
 * themselves, so the binding can be read from any point once bind has returned.
 */
package app.networksetting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.resource.ViewIds;
import app.resource.LayoutIds;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for the activity_network_setting layout.
 */
public final class NetworkSettingBinding {
    /**
     * Kept private and exposed only through getRoot. It is the same object that was passed to
     * bind, cast to ConstraintLayout, so it is both the tree every field was searched in and the
     * view that represents the whole layout.
     */
    @NonNull private final ConstraintLayout rootView;
    /**
     * Every public field below is final and assigned exactly once, in the constructor. bind checks
     * each lookup for null before constructing, so on any instance it returns, all 81 fields refer
     * to real views. Callers read the fields directly; getRoot is the only accessor method.
     */
    @NonNull public final ImageView btnClose;
    @NonNull public final ImageView btnPlus;
    @NonNull public final Button btnSave;
    /**
     * The binding keeps the four check boxes as unrelated fields and stores no checked state or
     * grouping between them. Any rule tying their checked values together has to be enforced by
     * whoever reads or listens to these views.
     */
    @NonNull public final AppCompatCheckBox checkboxLogLevelDebug;
    @NonNull public final AppCompatCheckBox checkboxLogLevelError;
    @NonNull public final AppCompatCheckBox checkboxLogLevelLog;
    @NonNull public final AppCompatCheckBox checkboxLogLevelWarn;
    /**
     * These two are ConstraintLayouts nested inside the layout and are distinct objects from
     * rootView. Only rootView is returned by getRoot.
     */
    @NonNull public final ConstraintLayout clFooter;
    @NonNull public final ConstraintLayout clHeader;
    /**
     * Typed as plain View because bind does no cast for this ID, so the layout may use any widget
     * class here. Code that needs more than View methods must cast it itself.
     */
    @NonNull public final View divider;
    /**
     * The binding holds no copy of any EditText's text and does no parsing or validation, not even
     * for the port fields. Whatever a field contains, including an empty string, is read straight
     * from the view when a caller asks for it.
     */
    @NonNull public final EditText etAbsoluteResourceUrl;
    @NonNull public final EditText etAppKey;
    @NonNull public final EditText etBizmobViewerRoom;
    @NonNull public final EditText etServerContext;
    @NonNull public final EditText etServerIp;
    @NonNull public final EditText etServerPort;
    @NonNull public final EditText etUpdateContext;
    @NonNull public final EditText etUpdateIp;
    @NonNull public final EditText etUpdatePort;
    @NonNull public final EditText etWebResourceContext;
    @NonNull public final EditText etWebResourceIp;
    @NonNull public final EditText etWebResourcePort;
    @NonNull public final GridLayout gridWebLogLevel;
    /**
     * Eleven ImageViews share the ivDelete prefix, and btnClose and btnPlus above are ImageViews
     * as well. The binding attaches no listeners, so any pairing between a delete icon and an
     * EditText exists only in the names and in code outside this class.
     */
    @NonNull public final ImageView ivDeleteAbsoluteResourceUrl;
    @NonNull public final ImageView ivDeleteAppkey;
    @NonNull public final ImageView ivDeleteServerContext;
    @NonNull public final ImageView ivDeleteServerIp;
    @NonNull public final ImageView ivDeleteServerPort;
    @NonNull public final ImageView ivDeleteUpdateContext;
    @NonNull public final ImageView ivDeleteUpdateIp;
    @NonNull public final ImageView ivDeleteUpdatePort;
    @NonNull public final ImageView ivDeleteWebResourceContext;
    @NonNull public final ImageView ivDeleteWebResourceIp;
    @NonNull public final ImageView ivDeleteWebResourcePort;
    /**
     * Eleven LinearLayout containers. The binding never changes their visibility or children, so
     * showing, hiding or filling them, such as adding rows to llPresetList, is left to the caller.
     */
    @NonNull public final LinearLayout llAbsoluteResourceInfo;
    @NonNull public final LinearLayout llBizmobViewer;
    @NonNull public final LinearLayout llContentModeInfo;
    @NonNull public final LinearLayout llLicenseInfo;
    @NonNull public final LinearLayout llLogLevelInfo;
    @NonNull public final LinearLayout llPreset;
    @NonNull public final LinearLayout llPresetList;
    @NonNull public final LinearLayout llServerInfo;
    @NonNull public final LinearLayout llUpdateInfo;
    @NonNull public final LinearLayout llWebLogLevelInfo;
    @NonNull public final LinearLayout llWebResourceInfo;
    /**
     * Spinners are returned as found. No adapter or selection is set here, so their entries come
     * from the layout XML or from code that runs after bind.
     */
    @NonNull public final Spinner spinnerContentMode;
    @NonNull public final Spinner spinnerLogLevel;
    /**
     * This is android.widget.ScrollView. If the layout switched to another scroll container under
     * this ID, the cast in bind would fail.
     */
    @NonNull public final ScrollView svBody;
    /**
     * These four come from appcompat's SwitchCompat. They are independent of one another and of
     * the EditTexts; the binding links no switch to any field.
     */
    @NonNull public final SwitchCompat switchBizmobViewer;
    @NonNull public final SwitchCompat switchServerSsl;
    @NonNull public final SwitchCompat switchUpdateSsl;
    @NonNull public final SwitchCompat switchWebResourceSsl;
    /**
     * There are 29 TextView fields, the largest group of one type. Because they share a type, the
     * compiler cannot tell them apart when they are passed by position to the constructor.
     */
    @NonNull public final TextView tvAbsoluteResourceInfo;
    @NonNull public final TextView tvAbsoluteResourceUrl;
    @NonNull public final TextView tvAppKey;
    @NonNull public final TextView tvBizmobViewer;
    @NonNull public final TextView tvBizmobViewerEnable;
    @NonNull public final TextView tvBizmobViewerRoom;
    @NonNull public final TextView tvContentMode;
    @NonNull public final TextView tvContentModeInfo;
    @NonNull public final TextView tvLicense;
    @NonNull public final TextView tvLogLevel;
    @NonNull public final TextView tvLogLevelInfo;
    @NonNull public final TextView tvPreset;
    @NonNull public final TextView tvServerContext;
    @NonNull public final TextView tvServerInfo;
    @NonNull public final TextView tvServerIp;
    @NonNull public final TextView tvServerPort;
    @NonNull public final TextView tvServerSsl;
    @NonNull public final TextView tvUpdateContext;
    @NonNull public final TextView tvUpdateInfo;
    @NonNull public final TextView tvUpdateIp;
    @NonNull public final TextView tvUpdatePort;
    @NonNull public final TextView tvUpdateSsl;
    @NonNull public final TextView tvWebLogLevel;
    @NonNull public final TextView tvWebLogLevelInfo;
    @NonNull public final TextView tvWebResourceContext;
    @NonNull public final TextView tvWebResourceInfo;
    @NonNull public final TextView tvWebResourceIp;
    @NonNull public final TextView tvWebResourcePort;
    @NonNull public final TextView tvWebResourceSsl;

    private NetworkSettingBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull ImageView btnClose,
                                   @NonNull ImageView btnPlus,
                                   @NonNull Button btnSave,
                                   @NonNull AppCompatCheckBox checkboxLogLevelDebug,
                                   @NonNull AppCompatCheckBox checkboxLogLevelError,
                                   @NonNull AppCompatCheckBox checkboxLogLevelLog,
                                   @NonNull AppCompatCheckBox checkboxLogLevelWarn,
                                   @NonNull ConstraintLayout clFooter,
                                   @NonNull ConstraintLayout clHeader,
                                   @NonNull View divider,
                                   @NonNull EditText etAbsoluteResourceUrl,
                                   @NonNull EditText etAppKey,
                                   @NonNull EditText etBizmobViewerRoom,
                                   @NonNull EditText etServerContext,
                                   @NonNull EditText etServerIp,
                                   @NonNull EditText etServerPort,
                                   @NonNull EditText etUpdateContext,
                                   @NonNull EditText etUpdateIp,
                                   @NonNull EditText etUpdatePort,
                                   @NonNull EditText etWebResourceContext,
                                   @NonNull EditText etWebResourceIp,
                                   @NonNull EditText etWebResourcePort,
                                   @NonNull GridLayout gridWebLogLevel,
                                   @NonNull ImageView ivDeleteAbsoluteResourceUrl,
                                   @NonNull ImageView ivDeleteAppkey,
                                   @NonNull ImageView ivDeleteServerContext,
                                   @NonNull ImageView ivDeleteServerIp,
                                   @NonNull ImageView ivDeleteServerPort,
                                   @NonNull ImageView ivDeleteUpdateContext,
                                   @NonNull ImageView ivDeleteUpdateIp,
                                   @NonNull ImageView ivDeleteUpdatePort,
                                   @NonNull ImageView ivDeleteWebResourceContext,
                                   @NonNull ImageView ivDeleteWebResourceIp,
                                   @NonNull ImageView ivDeleteWebResourcePort,
                                   @NonNull LinearLayout llAbsoluteResourceInfo,
                                   @NonNull LinearLayout llBizmobViewer,
                                   @NonNull LinearLayout llContentModeInfo,
                                   @NonNull LinearLayout llLicenseInfo,
                                   @NonNull LinearLayout llLogLevelInfo,
                                   @NonNull LinearLayout llPreset,
                                   @NonNull LinearLayout llPresetList,
                                   @NonNull LinearLayout llServerInfo,
                                   @NonNull LinearLayout llUpdateInfo,
                                   @NonNull LinearLayout llWebLogLevelInfo,
                                   @NonNull LinearLayout llWebResourceInfo,
                                   @NonNull Spinner spinnerContentMode,
                                   @NonNull Spinner spinnerLogLevel,
                                   @NonNull ScrollView svBody,
                                   @NonNull SwitchCompat switchBizmobViewer,
                                   @NonNull SwitchCompat switchServerSsl,
                                   @NonNull SwitchCompat switchUpdateSsl,
                                   @NonNull SwitchCompat switchWebResourceSsl,
                                   @NonNull TextView tvAbsoluteResourceInfo,
                                   @NonNull TextView tvAbsoluteResourceUrl,
                                   @NonNull TextView tvAppKey,
                                   @NonNull TextView tvBizmobViewer,
                                   @NonNull TextView tvBizmobViewerEnable,
                                   @NonNull TextView tvBizmobViewerRoom,
                                   @NonNull TextView tvContentMode,
                                   @NonNull TextView tvContentModeInfo,
                                   @NonNull TextView tvLicense,
                                   @NonNull TextView tvLogLevel,
                                   @NonNull TextView tvLogLevelInfo,
                                   @NonNull TextView tvPreset,
                                   @NonNull TextView tvServerContext,
                                   @NonNull TextView tvServerInfo,
                                   @NonNull TextView tvServerIp,
                                   @NonNull TextView tvServerPort,
                                   @NonNull TextView tvServerSsl,
                                   @NonNull TextView tvUpdateContext,
                                   @NonNull TextView tvUpdateInfo,
                                   @NonNull TextView tvUpdateIp,
                                   @NonNull TextView tvUpdatePort,
                                   @NonNull TextView tvUpdateSsl,
                                   @NonNull TextView tvWebLogLevel,
                                   @NonNull TextView tvWebLogLevelInfo,
                                   @NonNull TextView tvWebResourceContext,
                                   @NonNull TextView tvWebResourceInfo,
                                   @NonNull TextView tvWebResourceIp,
                                   @NonNull TextView tvWebResourcePort,
                                   @NonNull TextView tvWebResourceSsl) {
        // Each assignment copies the matching parameter. Parameters are matched by position, not
        // name, so adjacent same-typed parameters, such as the runs of EditText, ImageView or
        // TextView, could be swapped at the call site without any compile error. The binding would
        // then hand out the wrong view under a field's name.
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnPlus = btnPlus;
        this.btnSave = btnSave;
        this.checkboxLogLevelDebug = checkboxLogLevelDebug;
        this.checkboxLogLevelError = checkboxLogLevelError;
        this.checkboxLogLevelLog = checkboxLogLevelLog;
        this.checkboxLogLevelWarn = checkboxLogLevelWarn;
        this.clFooter = clFooter;
        this.clHeader = clHeader;
        this.divider = divider;
        this.etAbsoluteResourceUrl = etAbsoluteResourceUrl;
        this.etAppKey = etAppKey;
        this.etBizmobViewerRoom = etBizmobViewerRoom;
        this.etServerContext = etServerContext;
        this.etServerIp = etServerIp;
        this.etServerPort = etServerPort;
        this.etUpdateContext = etUpdateContext;
        this.etUpdateIp = etUpdateIp;
        this.etUpdatePort = etUpdatePort;
        this.etWebResourceContext = etWebResourceContext;
        this.etWebResourceIp = etWebResourceIp;
        this.etWebResourcePort = etWebResourcePort;
        this.gridWebLogLevel = gridWebLogLevel;
        this.ivDeleteAbsoluteResourceUrl = ivDeleteAbsoluteResourceUrl;
        this.ivDeleteAppkey = ivDeleteAppkey;
        this.ivDeleteServerContext = ivDeleteServerContext;
        this.ivDeleteServerIp = ivDeleteServerIp;
        this.ivDeleteServerPort = ivDeleteServerPort;
        this.ivDeleteUpdateContext = ivDeleteUpdateContext;
        this.ivDeleteUpdateIp = ivDeleteUpdateIp;
        this.ivDeleteUpdatePort = ivDeleteUpdatePort;
        this.ivDeleteWebResourceContext = ivDeleteWebResourceContext;
        this.ivDeleteWebResourceIp = ivDeleteWebResourceIp;
        this.ivDeleteWebResourcePort = ivDeleteWebResourcePort;
        this.llAbsoluteResourceInfo = llAbsoluteResourceInfo;
        this.llBizmobViewer = llBizmobViewer;
        this.llContentModeInfo = llContentModeInfo;
        this.llLicenseInfo = llLicenseInfo;
        this.llLogLevelInfo = llLogLevelInfo;
        this.llPreset = llPreset;
        this.llPresetList = llPresetList;
        this.llServerInfo = llServerInfo;
        this.llUpdateInfo = llUpdateInfo;
        this.llWebLogLevelInfo = llWebLogLevelInfo;
        this.llWebResourceInfo = llWebResourceInfo;
        this.spinnerContentMode = spinnerContentMode;
        this.spinnerLogLevel = spinnerLogLevel;
        this.svBody = svBody;
        this.switchBizmobViewer = switchBizmobViewer;
        this.switchServerSsl = switchServerSsl;
        this.switchUpdateSsl = switchUpdateSsl;
        this.switchWebResourceSsl = switchWebResourceSsl;
        this.tvAbsoluteResourceInfo = tvAbsoluteResourceInfo;
        this.tvAbsoluteResourceUrl = tvAbsoluteResourceUrl;
        this.tvAppKey = tvAppKey;
        this.tvBizmobViewer = tvBizmobViewer;
        this.tvBizmobViewerEnable = tvBizmobViewerEnable;
        this.tvBizmobViewerRoom = tvBizmobViewerRoom;
        this.tvContentMode = tvContentMode;
        this.tvContentModeInfo = tvContentModeInfo;
        this.tvLicense = tvLicense;
        this.tvLogLevel = tvLogLevel;
        this.tvLogLevelInfo = tvLogLevelInfo;
        this.tvPreset = tvPreset;
        this.tvServerContext = tvServerContext;
        this.tvServerInfo = tvServerInfo;
        this.tvServerIp = tvServerIp;
        this.tvServerPort = tvServerPort;
        this.tvServerSsl = tvServerSsl;
        this.tvUpdateContext = tvUpdateContext;
        this.tvUpdateInfo = tvUpdateInfo;
        this.tvUpdateIp = tvUpdateIp;
        this.tvUpdatePort = tvUpdatePort;
        this.tvUpdateSsl = tvUpdateSsl;
        this.tvWebLogLevel = tvWebLogLevel;
        this.tvWebLogLevelInfo = tvWebLogLevelInfo;
        this.tvWebResourceContext = tvWebResourceContext;
        this.tvWebResourceInfo = tvWebResourceInfo;
        this.tvWebResourceIp = tvWebResourceIp;
        this.tvWebResourcePort = tvWebResourcePort;
        this.tvWebResourceSsl = tvWebResourceSsl;
    }

    /**
     * Works on a view tree that already exists, whether it came from the inflate overloads here or
     * from inflating the same layout some other way. It requires that tree to contain every ID
     * listed below and that its root be a ConstraintLayout. On success it returns a new instance,
     * and each call performs all lookups again.
     */
    @NonNull public static NetworkSettingBinding bind(@NonNull View rootView) {
        // The single id variable is reassigned before each lookup, so the failure message built
        // from it always names the ID that was just tried. A new lookup must set id before calling
        // ViewBindings.findChildViewById, or a failure would be reported under the previous view's name.
        int id = ViewIds.btn_close;
        // findChildViewById returns a plain View, so each cast asserts the widget class used in
        // the layout. If the ID is on a different class, the cast throws ClassCastException
        // instead of the Missing required view message, and nothing here catches it.
        ImageView btnClose = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (btnClose == null) {
            // getResourceName turns the integer ID into its full package:type/entry name, so the
            // message names the view readably instead of showing a number. Throwing here means no
            // binding is created; any views already found are only local variables and are
            // dropped.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Lookups run in a fixed order and stop at the first failure. If both btn_plus and
        // btn_save were missing, only btn_plus would be reported, and btn_save would surface on
        // the next run after the first was restored. Reordering lookups changes only which missing
        // view is named first.
        id = ViewIds.btn_plus;
        ImageView btnPlus = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (btnPlus == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.btn_save;
        // Unlike its neighbours, this one is cast to Button. A layout that used an ImageView here,
        // as it does for btn_close and btn_plus, would fail this cast.
        Button btnSave = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnSave == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.checkbox_log_level_debug;
        // The layout must declare AppCompatCheckBox or a subclass of it. A plain platform CheckBox
        // under this ID would not pass this cast, because AppCompatCheckBox extends CheckBox and
        // not the reverse.
        AppCompatCheckBox checkboxLogLevelDebug = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
        if (checkboxLogLevelDebug == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.checkbox_log_level_error;
        AppCompatCheckBox checkboxLogLevelError = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
        if (checkboxLogLevelError == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.checkbox_log_level_log;
        AppCompatCheckBox checkboxLogLevelLog = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
        if (checkboxLogLevelLog == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.checkbox_log_level_warn;
        AppCompatCheckBox checkboxLogLevelWarn = (AppCompatCheckBox) ViewBindings.findChildViewById(rootView, id);
        if (checkboxLogLevelWarn == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The header and footer are cast to the androidx ConstraintLayout, the same class that the
        // root cast at the end requires.
        id = ViewIds.cl_footer;
        ConstraintLayout clFooter = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (clFooter == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.cl_header;
        ConstraintLayout clHeader = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
        if (clHeader == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.divider;
        // There is no cast here, so this lookup can fail only when the ID is absent, never because
        // of the view's class.
        View divider = ViewBindings.findChildViewById(rootView, id);
        if (divider == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_absolute_resource_url;
        // The twelve EditText lookups start here. A subclass of EditText in the layout would pass
        // the cast, while a plain TextView would not.
        EditText etAbsoluteResourceUrl = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etAbsoluteResourceUrl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The ID constant is used exactly as ViewIds names it, with a mixed-case entry, while the
        // matching delete icon below uses iv_delete_appkey. A rename on either side must be made
        // in ViewIds, in the layout and here together, or the build or the lookup will fail.
        id = ViewIds.et_appKey;
        EditText etAppKey = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etAppKey == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_bizmob_viewer_room;
        EditText etBizmobViewerRoom = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etBizmobViewerRoom == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_server_context;
        EditText etServerContext = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etServerContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_server_ip;
        EditText etServerIp = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etServerIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_server_port;
        EditText etServerPort = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etServerPort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_update_context;
        EditText etUpdateContext = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etUpdateContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_update_ip;
        EditText etUpdateIp = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etUpdateIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_update_port;
        EditText etUpdatePort = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etUpdatePort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_web_resource_context;
        EditText etWebResourceContext = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etWebResourceContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_web_resource_ip;
        EditText etWebResourceIp = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etWebResourceIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.et_web_resource_port;
        EditText etWebResourcePort = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etWebResourcePort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.grid_web_log_level;
        // The cast targets android.widget.GridLayout, which is the platform class imported above.
        // A layout using a different GridLayout implementation under this ID would throw
        // ClassCastException here.
        GridLayout gridWebLogLevel = (GridLayout) ViewBindings.findChildViewById(rootView, id);
        if (gridWebLogLevel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_absolute_resource_url;
        // The eleven delete-icon lookups follow, each cast to ImageView. As with every lookup, the
        // first absent ID stops bind before any later ones are tried.
        ImageView ivDeleteAbsoluteResourceUrl = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteAbsoluteResourceUrl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_appkey;
        ImageView ivDeleteAppkey = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteAppkey == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_server_context;
        ImageView ivDeleteServerContext = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteServerContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_server_ip;
        ImageView ivDeleteServerIp = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteServerIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_server_port;
        ImageView ivDeleteServerPort = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteServerPort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_update_context;
        ImageView ivDeleteUpdateContext = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteUpdateContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_update_ip;
        ImageView ivDeleteUpdateIp = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteUpdateIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_update_port;
        ImageView ivDeleteUpdatePort = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteUpdatePort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_web_resource_context;
        ImageView ivDeleteWebResourceContext = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteWebResourceContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_web_resource_ip;
        ImageView ivDeleteWebResourceIp = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteWebResourceIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.iv_delete_web_resource_port;
        ImageView ivDeleteWebResourcePort = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivDeleteWebResourcePort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_absolute_resource_info;
        // The LinearLayout lookups follow. Because LinearLayout is a concrete class, a layout that
        // changed one of these containers to a ConstraintLayout or a FrameLayout would fail the
        // cast even though the ID is still present.
        LinearLayout llAbsoluteResourceInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llAbsoluteResourceInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_bizmob_viewer;
        LinearLayout llBizmobViewer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llBizmobViewer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_content_mode_info;
        LinearLayout llContentModeInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llContentModeInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_license_info;
        LinearLayout llLicenseInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llLicenseInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_log_level_info;
        LinearLayout llLogLevelInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llLogLevelInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_preset;
        LinearLayout llPreset = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llPreset == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_preset_list;
        LinearLayout llPresetList = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llPresetList == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_server_info;
        LinearLayout llServerInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llServerInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_update_info;
        LinearLayout llUpdateInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llUpdateInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_web_log_level_info;
        LinearLayout llWebLogLevelInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llWebLogLevelInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.ll_web_resource_info;
        LinearLayout llWebResourceInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llWebResourceInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.spinner_content_mode;
        // Both Spinner lookups cast to android.widget.Spinner, so an appcompat spinner subclass
        // would still be accepted here.
        Spinner spinnerContentMode = (Spinner) ViewBindings.findChildViewById(rootView, id);
        if (spinnerContentMode == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.spinner_log_level;
        Spinner spinnerLogLevel = (Spinner) ViewBindings.findChildViewById(rootView, id);
        if (spinnerLogLevel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.sv_body;
        // The body scroll container is looked up like any other child. It is found as a descendant
        // of the root, and the binding assumes nothing about where it sits in the tree.
        ScrollView svBody = (ScrollView) ViewBindings.findChildViewById(rootView, id);
        if (svBody == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.switch_bizmob_viewer;
        // SwitchCompat is cast from androidx appcompat. A platform Switch under this ID would not
        // pass, since the two classes are separate branches of CompoundButton.
        SwitchCompat switchBizmobViewer = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
        if (switchBizmobViewer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.switch_server_ssl;
        SwitchCompat switchServerSsl = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
        if (switchServerSsl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.switch_update_ssl;
        SwitchCompat switchUpdateSsl = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
        if (switchUpdateSsl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.switch_web_resource_ssl;
        SwitchCompat switchWebResourceSsl = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
        if (switchWebResourceSsl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_absolute_resource_info;
        // The TextView casts start here and are the loosest checks in bind. Button and EditText
        // both extend TextView, so these casts succeed whenever the view is at least a TextView.
        TextView tvAbsoluteResourceInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvAbsoluteResourceInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_absolute_resource_url;
        TextView tvAbsoluteResourceUrl = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvAbsoluteResourceUrl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_appKey;
        // This mixed-case ID mirrors et_appKey above. Each is a separate constant, and either can
        // be missing on its own.
        TextView tvAppKey = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvAppKey == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_bizmob_viewer;
        TextView tvBizmobViewer = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvBizmobViewer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_bizmob_viewer_enable;
        TextView tvBizmobViewerEnable = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvBizmobViewerEnable == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_bizmob_viewer_room;
        TextView tvBizmobViewerRoom = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvBizmobViewerRoom == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_content_mode;
        TextView tvContentMode = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvContentMode == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_content_mode_info;
        TextView tvContentModeInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvContentModeInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Lookups for the label TextViews continue in the same alphabetical order as the fields.
        // Adding an ID in the middle of this run keeps the error reporting order consistent with
        // the field list.
        id = ViewIds.tv_license;
        TextView tvLicense = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvLicense == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_log_level;
        TextView tvLogLevel = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvLogLevel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_log_level_info;
        TextView tvLogLevelInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvLogLevelInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_preset;
        TextView tvPreset = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvPreset == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_server_context;
        TextView tvServerContext = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvServerContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_server_info;
        TextView tvServerInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvServerInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_server_ip;
        TextView tvServerIp = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvServerIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_server_port;
        TextView tvServerPort = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvServerPort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_server_ssl;
        TextView tvServerSsl = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvServerSsl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_update_context;
        TextView tvUpdateContext = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_update_info;
        TextView tvUpdateInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_update_ip;
        TextView tvUpdateIp = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_update_port;
        TextView tvUpdatePort = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdatePort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_update_ssl;
        TextView tvUpdateSsl = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateSsl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_log_level;
        TextView tvWebLogLevel = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebLogLevel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_log_level_info;
        TextView tvWebLogLevelInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebLogLevelInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_resource_context;
        TextView tvWebResourceContext = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebResourceContext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_resource_info;
        TextView tvWebResourceInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebResourceInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_resource_ip;
        TextView tvWebResourceIp = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebResourceIp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_resource_port;
        TextView tvWebResourcePort = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebResourcePort == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = ViewIds.tv_web_resource_ssl;
        TextView tvWebResourceSsl = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWebResourceSsl == null) {
            // This is the last check. Reaching the return means all 81 lookups found a view of the
            // expected class.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast only after every child lookup has passed, so a missing child is
        // reported before a root of the wrong class. Arguments go in the constructor's parameter
        // order, one for one. Adding or removing a view means editing this list in the same
        // position as the parameter.
        return new NetworkSettingBinding((ConstraintLayout) rootView, btnClose, btnPlus, btnSave,
                checkboxLogLevelDebug, checkboxLogLevelError, checkboxLogLevelLog, checkboxLogLevelWarn,
                clFooter, clHeader, divider, etAbsoluteResourceUrl, etAppKey, etBizmobViewerRoom,
                etServerContext, etServerIp, etServerPort, etUpdateContext, etUpdateIp, etUpdatePort,
                etWebResourceContext, etWebResourceIp, etWebResourcePort, gridWebLogLevel,
                ivDeleteAbsoluteResourceUrl, ivDeleteAppkey, ivDeleteServerContext, ivDeleteServerIp,
                ivDeleteServerPort, ivDeleteUpdateContext, ivDeleteUpdateIp, ivDeleteUpdatePort,
                ivDeleteWebResourceContext, ivDeleteWebResourceIp, ivDeleteWebResourcePort,
                llAbsoluteResourceInfo, llBizmobViewer, llContentModeInfo, llLicenseInfo,
                llLogLevelInfo, llPreset, llPresetList, llServerInfo, llUpdateInfo, llWebLogLevelInfo,
                llWebResourceInfo, spinnerContentMode, spinnerLogLevel, svBody, switchBizmobViewer,
                switchServerSsl, switchUpdateSsl, switchWebResourceSsl, tvAbsoluteResourceInfo,
                tvAbsoluteResourceUrl, tvAppKey, tvBizmobViewer, tvBizmobViewerEnable, tvBizmobViewerRoom,
                tvContentMode, tvContentModeInfo, tvLicense, tvLogLevel, tvLogLevelInfo, tvPreset,
                tvServerContext, tvServerInfo, tvServerIp, tvServerPort, tvServerSsl, tvUpdateContext,
                tvUpdateInfo, tvUpdateIp, tvUpdatePort, tvUpdateSsl, tvWebLogLevel, tvWebLogLevelInfo,
                tvWebResourceContext, tvWebResourceInfo, tvWebResourceIp, tvWebResourcePort,
                tvWebResourceSsl);
    }

    /**
     * With a null parent, LayoutInflater has no container from which to build the root's layout
     * parameters. The root's layout_ attributes are then left unresolved until the caller adds the
     * view somewhere, which is typical for a view that will be handed to setContentView.
     */
    @NonNull public static NetworkSettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When parent is non-null, it is used to build layout parameters for the inflated root even
     * when attachToParent is false. Passing attachToParent as true requires a non-null parent,
     * because the next step calls addView on it.
     */
    @NonNull public static NetworkSettingBinding inflate(@NonNull LayoutInflater inflater,
                                                          ViewGroup parent,
                                                          boolean attachToParent) {
        // false is always passed to the inflater and attachment is done by hand below. With true,
        // LayoutInflater returns the parent instead of the inflated layout, and bind needs the
        // layout's own ConstraintLayout root.
        View root = inflater.inflate(LayoutIds.activity_network_setting, parent, false);
        // Attachment happens before bind. If bind then throws because an ID is missing, the
        // inflated tree stays added to parent while the exception propagates to the caller.
        if (attachToParent) parent.addView(root);
        // The inflated root goes through the same full lookup as a caller's own view, so both
        // inflate overloads throw the same NullPointerException or ClassCastException that bind
        // does.
        return bind(root);
    }

    /**
     * Returns the stored root, the same object whose descendants fill every field. It is the view
     * to use wherever the whole layout is needed, such as when placing it in an activity or a
     * container.
     */
    @NonNull public ConstraintLayout getRoot() { return rootView; }
}
