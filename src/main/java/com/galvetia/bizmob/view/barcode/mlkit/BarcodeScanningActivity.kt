/*
 * Runs a full-screen camera scan with ML Kit and returns a JSON string to the caller under the
 * "message" extra. onCreate fills the texts and fonts from the launching intent. It then builds a
 * scanner whose formats depend on the "codeType" extra and attaches it to a camera controller
 * bound to the activity's lifecycle. The first frame with a decoded barcode ends the activity with
 * result true and the raw value. The back key, the close button and the manual button end it with
 * result false and an error code, and every exit reports RESULT_OK.
 */
package com.galvetia.bizmob.view.barcode.mlkit

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.galvetia.bizmob.burgerking.R
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import json.*
import json.JsonObject2
import app.resource2.ResourceIds
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BarcodeScanningActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = BarcodeScanningActivity::class.java.simpleName

    /**
     * One result intent is shared by every exit path, and each path writes its JSON under the same
     * "message" key before calling setResult.
     */
    private val intent = Intent()

    private lateinit var fromIntent: Intent

    private lateinit var ibClose: ImageButton
    private lateinit var btnBarcodeNumber: Button

    private lateinit var cameraController: LifecycleCameraController

    private var isDialogShow = false

    private lateinit var cameraExecutor: ExecutorService

    private lateinit var barcodeScanner: BarcodeScanner
    /**
     * Holds the required "codeType" extra once setupCamera has read it, and that value picks the
     * scanner's format set.
     */
    private var codeType = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.getLayoutId(this, "activity_live_barcode"))

        // setupTextViews must run before setupCamera because it assigns fromIntent, which
        // setupCamera reads; swapping the calls would fail on an uninitialized lateinit property.
        setupTextViews()
        setupCamera()

        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    private fun setupTextViews() {
        fromIntent = getIntent()

        var title = findViewById<TextView>(ResourceIds.getViewId(this, "tv_barcode_title"))
        var subTitle = findViewById<TextView>(ResourceIds.getViewId(this, "tv_barcode_subtitle"))
        var notice = findViewById<TextView>(ResourceIds.getViewId(this, "tv_barcode_notice"))
        var manual = findViewById<Button>(ResourceIds.getViewId(this, "btn_barcode_number"))
        var viewfinder_text = findViewById<TextView>(ResourceIds.getViewId(this, "tv_viewfinder_text"))

        // The transparent status bar and the layout-fullscreen flag let the layout draw under the
        // status bar, while the light flag keeps its icons dark.
        window.statusBarColor = Color.TRANSPARENT
        this.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // A missing extra yields null here, which leaves that TextView empty.
        title.text = fromIntent.getStringExtra("titleText")
        subTitle.text = fromIntent.getStringExtra("subtitleText")
        notice.text = fromIntent.getStringExtra("noticeText")

        title.typeface = Typeface.createFromAsset(assets, "common_pages/common/css/SDGothicNeoRound-hEb.otf")
        subTitle.typeface = Typeface.createFromAsset(assets, "common_pages/common/css/SDGothicNeoRound-gBd.otf")
        manual.typeface = Typeface.createFromAsset(assets, "common_pages/common/css/SDGothicNeoRound-gBd.otf")
        viewfinder_text.typeface = Typeface.createFromAsset(assets, "common_pages/common/css/Pretendard-Medium.otf")
        notice.typeface = Typeface.createFromAsset(assets, "common_pages/common/css/Pretendard-Medium.otf")
    }

    private fun setupCamera() {

        cameraController = LifecycleCameraController(baseContext)
        var previewView = findViewById<PreviewView>(ResourceIds.getViewId(this, "camera_preview"))

        ibClose = findViewById(ResourceIds.getViewId(this, "ib_close"))
        btnBarcodeNumber = findViewById(ResourceIds.getViewId(this, "btn_barcode_number"))

        ibClose.setOnClickListener(this)
        btnBarcodeNumber.setOnClickListener(this)

        // The launching intent must carry "codeType"; without it the non-null assertion throws and
        // onCreate fails.
        codeType =  fromIntent.getStringExtra("codeType")!!

        // The values "barcode" and "qr" pick different format lists, and any other value falls
        // back to a builder given the single argument 0.
        val mlKitOptions = when (codeType) {
            "barcode" -> BarcodeScannerOptions.Builder()
                .setBarcodeFormats(64,
                    32,
                    128,
                    2,
                    8,
                    1,
                ).build()
            "qr" -> BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    256
                ).build()
            else -> BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    0
                ).build()
        }

        // This client is closed in releaseResources, which runs on every exit path and again in
        // onDestroy.
        barcodeScanner = BarcodeScanning.getClient(mlKitOptions)

        // Both executors are the main executor, so the result callback, and the setResult and
        // finish calls inside it, run on the UI thread.
        cameraController.setImageAnalysisAnalyzer(
            ContextCompat.getMainExecutor(this),
            MlKitAnalyzer(
                listOf(barcodeScanner),
                // view-referenced coordinate system
                1,
                ContextCompat.getMainExecutor(this)) { result ->
                val barcodeResults = result?.getValue(barcodeScanner)
                // A frame with no decode clears the preview overlay and installs a touch listener
                // that returns false, so touches are not consumed; scanning then continues with
                // the next frame.
                if ((barcodeResults == null) || (barcodeResults.size == 0 ) || (barcodeResults.first() == null)) {
                    previewView.overlay.clear()
                    previewView.setOnTouchListener { _, _ ->
                        return@setOnTouchListener false
                    }
                } else {
                    var result = JsonObject2()
                    result.putBoolean("result", true)
                    // Only the first barcode in a frame is reported, and rawValue is asserted
                    // non-null, so a barcode without a raw value throws here.
                    var QRData = barcodeResults.first().rawValue!!
                    result.put("data", QRData)
                    intent.putExtra("message", result.toString())
                    setResult(RESULT_OK, intent)
                    releaseResources()
                    finish()
                }
            } )

        // Binding to this activity lets its lifecycle start and stop the camera, and assigning the
        // controller to previewView shows the frames.
        cameraController.bindToLifecycle(this)
        previewView.controller = cameraController
    }

    private fun releaseResources() {
        cameraExecutor.shutdown()
        barcodeScanner.close()
    }

    /**
     * The back key sends the same ERR0001 "User Cancel" payload as the close button.
     */
    override fun onBackPressed() {
        var result = JsonObject2()
        var error = JsonObject2()

        error.put("code", "ERR0001")
        error.put("text", "User Cancel")
        result.putBoolean("result", false)
        result.put("error", error)

        intent.putExtra("message", result.toString())
        setResult(RESULT_OK, intent)
        releaseResources()
        finish()
    }

    /**
     * Each handled button reports result false with an error object, and a given view id can match
     * at most one of the two checks.
     */
    override fun onClick(view: View) {
        var result = JsonObject2()
        var error = JsonObject2()

        var id = view.id
        if (id == R.id.ib_close) {
            error.put("code", "ERR0001")
            error.put("text", "User Cancel")
            result.putBoolean("result", false)
            result.put("error", error)

            intent.putExtra("message", result.toString())
            setResult(RESULT_OK, intent)
            releaseResources()
            finish()
        }

        if (id == R.id.btn_barcode_number) {
            // ERR0003 tells the caller the user chose manual entry instead of scanning.
            error.put("code", "ERR0003")
            error.put("text", "User Manual")
            result.putBoolean("result", false)
            result.put("error", error)

            intent.putExtra("message", result.toString())
            setResult(RESULT_OK, intent)
            releaseResources()
            finish()
        }
    }

    /**
     * Also releases the scanner and executor when the activity is destroyed without passing
     * through one of the explicit exits.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }
}
