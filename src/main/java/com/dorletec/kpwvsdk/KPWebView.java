/*
 * An Activity that checks its launch extras, signs a set of HTTP headers and opens the module URL
 * in a WebView, then returns the page's outcome to the launching activity as an Intent result.
 * onCreate runs setUI, checkRequiredData, getHeaders and loadWebView in that order and stops early
 * if the check has already finished the activity. WVClient sends non-web URL schemes to other
 * apps, WVChromeClient forwards console output to debug logging, and DataBridge is exposed to page
 * JavaScript as androidBridge. Explicit exits go through returnDataToParent, which sets the result
 * before finishing.
 */
package com.dorletec.kpwvsdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorletec.kpwvsdk.Constant.Common;
import com.dorletec.kpwvsdk.Constant.WebViewMessage;
import com.dorletec.kpwvsdk.databinding.ActivityWebViewBinding;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import static com.dorletec.kpwvsdk.Constant.Header.*;
import static com.dorletec.kpwvsdk.Utility.getCorrelationId;
import static com.dorletec.kpwvsdk.Utility.getMessage;
import static com.dorletec.kpwvsdk.Utility.getTransactionTime;
import static com.dorletec.kpwvsdk.Utility.getTransactionToken;
import static com.dorletec.kpwvsdk.Utility.printDebugLog;
import static com.dorletec.kpwvsdk.Utility.printLog;

/**
 * KPWebView
 */
public class KPWebView extends AppCompatActivity {
    /**
     * Created in setUI; loadWebView and onBackPressed dereference it, so setUI must run before
     * either.
     */
    private ActivityWebViewBinding binding;
    private static final String TAG = "KPWebView";

    /**
     * Requires the module URL, access key, secret key and project id keys to be present; only
     * presence is checked, not the values. On failure it sets RESULT_CANCELED with an
     * sdkErrorMessage extra and requests finish, but still returns normally, so the caller must
     * test isFinishing.
     */
    private void checkRequiredData(Bundle extras) {
        if (extras == null
                || !extras.containsKey(X_KM_MODULE_URL)
                || !extras.containsKey(X_KM_ACCESS_KEY)
                || !extras.containsKey(X_KM_SECRET_KEY)
                || !extras.containsKey(X_KM_PROJECT_ID)
        ) {
            Utility.showDebugToast(this, getString(R.string.required_data_missing));
            // 필수 데이터가 누락되었을 경우 메시지와 함께 화면을 닫는다.
            Intent resultIntent = new Intent();
            resultIntent.putExtra(Common.SDK_ERROR_MSG, getString(R.string.required_data_missing));
            returnDataToParent(this, RESULT_CANCELED, resultIntent);
        }
        // Logged on both paths, including after a failed check.
        printLog(TAG, "Required data validation has been completed");
    }

    /**
     * Builds the headers for the first page load. The secret key is read only to sign the token
     * and is never placed in the map.
     */
    private Map<String, String> getHeaders(@NonNull Bundle extras) {
        // Generate Required Fields
        String projectId = extras.getString(X_KM_PROJECT_ID, null);
        String accessKey = extras.getString(X_KM_ACCESS_KEY, null);
        String secretKey = extras.getString(X_KM_SECRET_KEY, null);
        // One timestamp feeds the correlation id, the signed message and the token so all three
        // agree; with time T and project p1 the correlation id is T-ABC1234, the message
        // p1-T-T-ABC1234, and the token KMV1:T: followed by the 44-character Base64 HMAC.
        String transactionTime = getTransactionTime();
        String correlationId = getCorrelationId(transactionTime);

        String message = getMessage(projectId, transactionTime, correlationId);
        String transactionToken = getTransactionToken(transactionTime, message, secretKey);

        // Header 관련 정보를 set 한다.
        Map<String, String> headers = new HashMap<>();
        headers.put(X_KM_PROJECT_ID, projectId);
        headers.put(X_KM_ACCESS_KEY, accessKey);
        headers.put(X_KM_TRAN_TIME, transactionTime);
        headers.put(X_KM_CORRELATION_ID, correlationId);
        headers.put(X_KM_TRAN_TOKEN, transactionToken);
        // Locale is copied as-is and may be null when the caller gave none, unlike the optional
        // fields below, which are skipped when absent.
        headers.put(X_KM_LOCALE, extras.getString(X_KM_LOCALE));
        headers.put(X_KM_SDK_VERSION, "1.1.0");

        printLog(TAG, "SDK Version: 1.1.0");

        // Each optional field is forwarded only when it is non-null and non-empty, so an empty
        // string from the caller counts as absent.
        String userId = extras.getString(X_KM_USER_ID, null);
        if (!TextUtils.isEmpty(userId)) {
            headers.put(X_KM_USER_ID, userId);
        }

        String merchantId = extras.getString(X_KM_MERCHANT_ID, null);
        if (!TextUtils.isEmpty(merchantId)) {
            headers.put(X_KM_MERCHANT_ID, merchantId);
        }

        String amount = extras.getString(X_KM_AMOUNT, null);
        if (!TextUtils.isEmpty(amount)) {
            headers.put(X_KM_AMOUNT, amount);
        }

        String productName = extras.getString(X_KM_PRODUCT_NAME, null);
        if (!TextUtils.isEmpty(productName)) {
            headers.put(X_KM_PRODUCT_NAME, productName);
        }

        String cardPar = extras.getString(X_KM_CARD_PAR, null);
        if (!TextUtils.isEmpty(cardPar)) {
            headers.put(X_KM_CARD_PAR, cardPar);
        }

        String bankCode = extras.getString(X_KM_BANK_CODE, null);
        if(!TextUtils.isEmpty(bankCode)) {
            headers.put(X_KM_BANK_CODE, bankCode);
        }

        String bankAccountNumber = extras.getString(X_KM_BANK_ACCOUNT_NUMBER, null);
        if(!TextUtils.isEmpty(bankAccountNumber)) {
            headers.put(X_KM_BANK_ACCOUNT_NUMBER, bankAccountNumber);
        }

        return headers;
    }

    /**
     * Configures the WebView and loads moduleUrl once with the signed headers; those extra headers
     * travel with that first request only, not with later navigations inside the page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    private void loadWebView(@NonNull String moduleUrl, @NonNull Map<String, String> headers) {

        // WebView History 초기화
        binding.webView.clearHistory();

        // 자바스크립트 및 관련 접근 권한 설정
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setAllowContentAccess(true);
        // Loading local files and cross-file access are switched off, while content provider URLs
        // stay allowed by the line above.
        binding.webView.getSettings().setAllowFileAccess(false);
        binding.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        binding.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        binding.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 화면 표시 설정
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.getSettings().setUseWideViewPort(true);

        // 줌 컨트롤 사용 설정
        binding.webView.getSettings().setBuiltInZoomControls(true);

        // 웹뷰 줌 컨트롤 노출 비활성화
        binding.webView.getSettings().setDisplayZoomControls(false);

        // Webview Layer Type 설정
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 캐시 사용하지 않도록 설정
        binding.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Mixed Content 허용
        binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // WebView Event Control
        binding.webView.setWebViewClient(new WVClient(this));
        binding.webView.setWebChromeClient(new WVChromeClient());

        // Exposes DataBridge to page scripts as window.androidBridge; only its
        // @JavascriptInterface method, postMessage, can be called from JavaScript.
        binding.webView.addJavascriptInterface(new DataBridge(this, binding.webView), "androidBridge");

        binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, so cookies set by other origins
        // inside the module page are kept.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true);

        // KPW Module 호출
        binding.webView.loadUrl(moduleUrl, headers);
        printLog(TAG, "Webview loadUrl has been called.");
    }

    /**
     * Shared exit path that sets the result before finish, so the launching activity receives
     * resultCode and resultIntent; it is static so DataBridge can end the activity it holds.
     */
    private static void returnDataToParent(AppCompatActivity activity, int resultCode, Intent resultIntent) {
        activity.setResult(resultCode, resultIntent);
        activity.finish();
    }

    private void setUI() {
        binding = ActivityWebViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        printLog(TAG, "UI setup has been completed");
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history, which loadWebView cleared, so it stays within
        // this session. Only on the first page does the default handling finish the activity, and
        // since no result was set the caller then sees RESULT_CANCELED with no data.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack();
            printLog(TAG, "Hardware Back Button in Child");
        } else {
            printLog(TAG, "Hardware Back Button in Root");
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView inside setUI, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUI();
        Bundle extras = getIntent().getExtras();
        checkRequiredData(extras);
        // 필수 데이터 누락으로 화면이 닫히는 경우 더 진행하지 않는다.
        if (isFinishing()) {
            // The check failed and finish was already requested; going on would read extras that
            // may be null.
            return;
        }
        // The key is known to be present here, because checkRequiredData finished the activity
        // otherwise.
        String moduleUrl = extras.getString(X_KM_MODULE_URL);
        // WebView 에서 사용될 Http Header
        Map<String, String> headers = getHeaders(extras);
        loadWebView(moduleUrl, headers);
    }

    /**
     * WVClient 클래스
     * WebViewClient 를 상속받아 사용. WebView 에서 발생하는 다양한 이벤트를 Hooking 하고 제어
     */
    static class WVClient extends WebViewClient {
        /**
         * Host activity used to start external apps and show toasts.
         */
        protected AppCompatActivity activity;

        public WVClient(AppCompatActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            printLog(TAG, "Webview load has been finished. " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            printLog(TAG, "Webview load has been started. " + url);
        }

        /**
         * Only http, https and about:blank stay inside the WebView; any other scheme goes to
         * urlSchemeIntent, whose true result makes the WebView skip the load and whose false
         * result lets it try the load itself. A null view falls back to the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url;
            if (view != null) {
                printLog(TAG, "Webview shouldOverrideUrlLoading. " + view.getUrl());
                url = request.getUrl().toString();
                if (url != null && !url.equals("about:blank") && !url.startsWith("http://") && !url.startsWith("https://")) {
                    return urlSchemeIntent(view, url);
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Opens a non-web URL outside the WebView, treating intent: URIs separately from all other
         * schemes.
         */
        private boolean urlSchemeIntent(WebView view, String url) {
            // intent:// URI scheme
            if (url.startsWith("intent")) {
                Intent intent;
                try {
                    // URI_INTENT_SCHEME reads an intent: URI, including its package and extras; a
                    // malformed one returns false so the WebView handles the load itself.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    return false;
                }

                if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                    String packageName = intent.getPackage();
                    if (packageName != null) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            return true;
                        } catch (ActivityNotFoundException anfe) {
                            return false;
                        }
                    }
                }
                // Reached when the Intent resolves or names no package; only its data URI is
                // launched as ACTION_VIEW, never the parsed Intent with its component and extras.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));

                try {
                    activity.startActivity(webIntent);
                } catch (ActivityNotFoundException anfe) {
                    return false;
                }
                return true;
            } else {
                // Any other scheme goes to the system as a VIEW intent, and any failure shows a
                // toast asking the user to install the app. True is returned either way, so the
                // WebView never tries to load such a URL.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(activity, "선택하신 앱이 설치되어 있지 않습니다.  설치 후 다시 시도 해주세요", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
    }

    /**
     * WVChromeClient 클래스
     * WebChromeClient 를 상속받아 사용. WebView 내 debugging 및 interaction 위해 WVChromeClient 를 사용
     */
    static class WVChromeClient extends WebChromeClient {
        public WVChromeClient() {
            super();
        }

        /**
         * Consolemessage 설정
         * Webview 의 Console 메시지를 Debug Log 로 출력하기 위해 사용
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // printDebugLog has an empty body in Utility, so these console lines produce no
            // output.
            printDebugLog(TAG, "Chrome onConsoleMessage start: ");
            printDebugLog(TAG, "consoleMessage: " + consoleMessage.toString());
            printDebugLog(TAG, "message: " + consoleMessage.message());
            printDebugLog(TAG, "lineNumber: " + consoleMessage.lineNumber());
            printDebugLog(TAG, "Chrome onConsoleMessage end");
            // Returns the default result, so the WebView's own console handling is left as it is.
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // deprecated 예외처리
            printDebugLog(TAG, "Chrome onConsoleMessage (Deprecated) start: ");
            printDebugLog(TAG, "message: " + message);
            printDebugLog(TAG, "lineNumber: " + lineNumber);
            printDebugLog(TAG, "sourceID: " + sourceID);
            printDebugLog(TAG, "Chrome onConsoleMessage (Deprecated) end");
        }
    }

    /**
     * DataBridge 클래스
     * 카드긁다 API 호출 후 발생되는 action event 처리 및 단말과의 interaction 위해 DataBridge 사용
     */
    public static class DataBridge {
        /**
         * Activity that is finished with the result once the page reports completion.
         */
        protected AppCompatActivity activity;
        protected WebView mWebView;

        /**
         * DataBridge 생성자
         */
        public DataBridge(AppCompatActivity activity, WebView webView) {
            super();
            this.activity = activity;
            this.mWebView = webView;
        }

        /**
         * Turns a page message into WVModuleResponseInfo, ignoring unknown fields. On IOException
         * it finishes the activity with RESULT_CANCELED and the parsing_error text plus the
         * exception message, yet still returns the default instance made above, so the caller goes
         * on with it; null comes back only when Jackson parses the JSON literal null.
         */
        private WVModuleResponseInfo getWVModuleResponseData(String data) {
            WVModuleResponseInfo obj = new WVModuleResponseInfo();
            try {
                obj = JsonParser.entity(data, WVModuleResponseInfo.class);
            } catch (IOException e) {
                Log.e(TAG, "Parsing error: " + e.getMessage());
                // 파싱 오류 발생시 메시지와 함께 화면을 닫는다.
                Intent resultIntent = new Intent();
                resultIntent.putExtra(Common.SDK_ERROR_MSG, activity.getString(R.string.parsing_error) + e.getMessage());
                returnDataToParent(activity, RESULT_CANCELED, resultIntent);
            }
            return obj;
        }

        /**
         * 카드긁기 API 호출 후 발생된 action 에 따라 분기 처리 이루어 지는 메서드.
         * WebView 에서 카드긁기 SDK 실행후 action 에 따라 '액션(예: Finish)' 이벤트 호출됨.
         */
        @JavascriptInterface
        public void postMessage(String message) throws IOException {
            // Called by page JavaScript through window.androidBridge, on a thread owned by the
            // WebView rather than the main thread. Messages without the CloseWebView marker are
            // parsed but cause no further action.
            printDebugLog(TAG, message);
            WVModuleResponseInfo wvModuleResponseInfo = getWVModuleResponseData(message);
            // A null parse result ends the activity with RESULT_CANCELED and the no-data error
            // text.
            if (wvModuleResponseInfo == null) {
                Log.e(TAG, "Parsing error: NULL data found");
                // 파싱에 의한 데이터를 찾을 수 없음. 메시지와 함께 화면을 닫는다.
                Utility.showDebugToast(activity, activity.getString(R.string.parsing_error_no_data_found));
                Intent resultIntent = new Intent();
                resultIntent.putExtra(Common.SDK_ERROR_MSG, activity.getString(R.string.parsing_error_no_data_found));
                returnDataToParent(activity, RESULT_CANCELED, resultIntent);
                return;
            }
            if (!TextUtils.isEmpty(message)) {
                // The marker is matched as a substring of the raw JSON text, not of a parsed
                // field, so it triggers wherever it appears in the message.
                if (message.contains(WebViewMessage.CLOSE_WVM)) {
                    // The payload sits two levels down, under data.data; when it is null the
                    // activity still finishes with RESULT_OK and an Intent without extras.
                    WVModuleResponseInfo.Data.ModuleData moduleData = wvModuleResponseInfo.getData().getData();
                    Intent intent = new Intent();
                    if (moduleData != null) {
                        // The whole module payload is serialised again into X-KM-Data, so the
                        // caller receives every field even when the single extras below are
                        // skipped.
                        intent.putExtra(X_KM_DATA, JsonParser.toJson(moduleData));

                        // Response Data Logging
                        StringBuilder sbResponse = new StringBuilder();
                        // Status, user id and payment success are copied when non-null; card
                        // fields, payment code and description only when non-empty. Each copied
                        // value also adds one line to the summary text.
                        if (moduleData.getStatus() != null) {
                            intent.putExtra(X_KM_STATUS, moduleData.getStatus());
                            sbResponse.append("STATUS: ").append(moduleData.getStatus()).append("\n");
                        }

                        if (moduleData.getUserId() != null) {
                            intent.putExtra(X_KM_USER_ID, moduleData.getUserId());
                            sbResponse.append("USER ID: ").append(moduleData.getUserId()).append("\n");
                        }

                        if (!TextUtils.isEmpty(moduleData.getCardPar())) {
                            intent.putExtra(X_KM_CARD_PAR, moduleData.getCardPar());
                            sbResponse.append("CARD PAR: ").append(moduleData.getCardPar()).append("\n");
                        }

                        if (!TextUtils.isEmpty(moduleData.getPhysicalCardNo())) {
                            intent.putExtra(Common.PHYSICAL_CARD_NO, moduleData.getPhysicalCardNo());
                            sbResponse.append("PHYSICAL CARD NO: ").append(moduleData.getPhysicalCardNo()).append("\n");
                        }

                        if (!TextUtils.isEmpty(moduleData.getMobileCardNo())) {
                            intent.putExtra(Common.MOBILE_CARD_NO, moduleData.getMobileCardNo());
                            sbResponse.append("MOBILE CARD NO: ").append(moduleData.getMobileCardNo()).append("\n");
                        }

                        if (moduleData.getPaymentSuccess() != null) {
                            intent.putExtra(Common.PAYMENT_SUCCESS, moduleData.getPaymentSuccess());
                            sbResponse.append("PAYMENT SUCCESS: ").append(moduleData.getUserId()).append("\n");
                        }

                        // Payment code and description come from the nested payment response and
                        // are both skipped when it is null.
                        WVModuleResponseInfo.Data.ModuleData.ApiResponse paymentResponse = moduleData.getPaymentResponse();
                        if (paymentResponse != null) {
                            if (!TextUtils.isEmpty(paymentResponse.getCode())) {
                                intent.putExtra(Common.PAYMENT_CODE, paymentResponse.getCode());
                                sbResponse.append("PAYMENT CODE: ").append(moduleData.getUserId()).append("\n");
                            }

                            if (!TextUtils.isEmpty(paymentResponse.getDescription())) {
                                intent.putExtra(Common.PAYMENT_DESCRIPTION, paymentResponse.getDescription());
                                sbResponse.append("PAYMENT DESCRIPTION: ").append(moduleData.getUserId()).append("\n");
                            }
                        }

                        // RESPONSE DATA LOGGING
                        if (sbResponse.length() > 0) {
                            // Drops the trailing newline, so "STATUS: A\nUSER ID: B\n" becomes
                            // "STATUS: A\nUSER ID: B"; showDebugToast has an empty body, so
                            // nothing is shown.
                            sbResponse.deleteCharAt(sbResponse.length() - 1);
                            Utility.showDebugToast(activity, sbResponse.toString());
                        }
                    }
                    // Reached for every close message, with or without a payload; messages without
                    // the marker leave the activity open.
                    returnDataToParent(activity, RESULT_OK, intent);
                }
            }
        }
    }
}
