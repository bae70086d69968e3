/*
 * Shows one image file full-screen in a touch view and reports back whether it loaded. onCreate
 * pads the content for the system bars and hides the header. It loads the image named by the
 * intent into the main area and can add a close button to the bottom area. The image path,
 * orientation and close button all come from intent extras. Back and both close buttons end in
 * onBackPressed, which returns a JSON message; onDestroy releases the view and recycles the
 * bitmap.
 */
package com.galvetia.bizmob.core.view.image

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.log.AppLog
import path.AppPathProvider
import app.resource2.ImageHelper
import app.resource2.ResourceIds
import java.io.File
import java.io.IOException
import json.JsonException
import json.JsonObject2

class ImageViewerActivity : Activity() {
    /**
     * Holds this instance's default toString text, used as the log tag.
     */
    private val TAG = toString()
    private var filePath: String? = null
    private var bitmap: Bitmap? = null
    private var imageView: ImageViewerTouch? = null
    /**
     * Becomes true only once a bitmap has been decoded; it fills the result field of the reply.
     */
    private var result = false

    /**
     * Pads the view by the system bar insets so content stays clear of the status and navigation
     * bars, and returns the insets unchanged.
     */
    private fun applyInsetsPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }

    protected fun loadImageFromIntent(baseLayout: LinearLayout) {
        try {
            val intent = intent
            // imgName wins when both extras are present; with neither, no image view is added and
            // result stays false.
            if (intent.hasExtra("imgName")) {
                filePath = intent.getStringExtra("imgName")
                AppLog.info(TAG, "imgName::" + filePath)
                imageView = ImageViewerTouch(this)
                // Names outside app data and external storage are relative to the app's base path
                val srcImg = if (filePath!!.startsWith(applicationInfo.dataDir)) {
                    filePath!!
                } else if (filePath!!.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                    filePath!!
                } else {
                    AppPathProvider.getBasePath() + "/" + filePath
                }
                val file = File(srcImg)
                val option = BitmapFactory.Options()

                // Files under 1 MiB (1,048,576 bytes) decode at full size; larger ones use a
                // sample size of 2, halving each side, so a 4000x3000 image decodes to 2000x1500.
                // A missing file reports length 0, and decodeFile then returns null.
                if (file.length() < 1024 * 1024) {
                    option.inSampleSize = 1
                } else {
                    option.inSampleSize = 2
                }

                bitmap = BitmapFactory.decodeFile(srcImg, option)
                imageView!!.setImageBitmap(bitmap)
                baseLayout.addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            } else if (intent.hasExtra(("imgPath"))) {
                filePath = intent.getStringExtra("imgPath")
                AppLog.info(TAG, "imgPath::" + filePath)
                imageView = ImageViewerTouch(this)
                val file = File(filePath!!)
                val option = BitmapFactory.Options()
                if (file.length() < 1024 * 1024) {
                    option.inSampleSize = 1
                } else {
                    option.inSampleSize = 2
                }

                bitmap = BitmapFactory.decodeFile(filePath, option)
                imageView!!.setImageBitmap(bitmap)
                baseLayout.addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }

            if (intent.hasExtra("orientation")) {
                val orientation = intent.getStringExtra("orientation");
                if (intent.hasExtra("orientation")) {
                    // land and portrait match by prefix, so landscape and portrait both work;
                    // sensorLandscape and sensorPortrait must match exactly, and any other value
                    // leaves the orientation unspecified.
                    requestedOrientation = if (orientation!!.startsWith("land")) {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                    } else if (orientation.startsWith("portrait")) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else if (orientation == "sensorLandscape") {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else if (orientation == "sensorPortrait") {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // Checked after the orientation step, so an exception anywhere above leaves result
            // false even if a bitmap was decoded; exceptions are only printed.
            if (bitmap != null) {
                result = true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected fun addCloseButton(baseLayout: LinearLayout) {
        var useCloseButton = false
        // Without the useCloseButton extra set to true, no button row is added.
        if (intent.getBooleanExtra("useCloseButton", false)) {
            useCloseButton = true
        }

        if (useCloseButton) {
            val btnLayout = LinearLayout(this)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, (70))
            btnLayout.gravity = Gravity.RIGHT
            var closeDrawable: Drawable? = null
            try {
                closeDrawable = ImageHelper.loadAssetDrawable("native/imageview_close.png", this)
                val bitmapDrawable = closeDrawable as BitmapDrawable
                // Pins the bitmap's target density to 480 dpi, which sets the size it reports for
                // drawing.
                bitmapDrawable.setTargetDensity(480)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // If the asset fails to load, a grey text X button stands in for the image button.
            if (closeDrawable == null) {
                val btn = Button(this)
                btn.text = "X"
                val layout = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                layout.setMargins(0, 10, 10, 0)
                btn.setOnClickListener { onTextCloseClicked(this) }
                btn.setBackgroundColor(Color.argb(200, 150, 150, 150))
                btnLayout.addView(btn, layout)
            } else {
                val btn = ImageButton(this)
                // 15 dp in pixels: at a density of 3.0 this is 45 px, used for both sides of the
                // button.
                val size = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (15f), resources.displayMetrics)).toInt()
                val layout = LayoutParams(size, size)
                layout.setMargins(0, 10, 10, 0)
                btn.setOnClickListener { onImageCloseClicked(this) }
                btn.setPadding(0, 10, 10, 0)
                btn.imageAlpha = 200
                btnLayout.addView(btn, layout)
                btn.background = closeDrawable;
            }

            baseLayout.addView(btnLayout, layoutParams)
        }
    }

    /**
     * The result code is always RESULT_OK; success is carried in the JSON as result and file_path,
     * plus an error object with code PLG001 when no image loaded. A JsonException is only printed,
     * and the activity then stays open.
     */
    override fun onBackPressed() {
        try {
            val intent = Intent()
            val msg = JsonObject2()
            msg.put("result", result)
            msg.put("file_path", filePath)
            if (!result) {
                val error = JsonObject2()
                error.put("code", "PLG001")
                error.put("message", "Unknown error")
                msg.put("error", error)
            }

            intent.putExtra("message", msg.toString())
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Both close handlers go through onBackPressed so closing returns the same reply as the back
     * key.
     */
    private fun onTextCloseClicked(activity: ImageViewerActivity) {
        activity.onBackPressed()
    }

    private fun onImageCloseClicked(activity: ImageViewerActivity) {
        activity.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Hands the kept bitmap to the view again instead of reloading it from disk.
        if (bitmap != null) {
            imageView!!.setImageBitmap(bitmap!!)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ResourceIds.getLayoutId(this, "activity_image_viewer"))
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { view, insets ->
            applyInsetsPadding(view, insets)
        }

        val headerLayout = findViewById<LinearLayout>(
            ResourceIds.getViewId(
                this, "header_view"
            )
        )
        val mainLayout = findViewById<LinearLayout>(
            ResourceIds.getViewId(
                this, "main_view"
            )
        )
        val bottomLayout = findViewById<LinearLayout>(
            ResourceIds.getViewId(
                this, "bottom_view"
            )
        )
        headerLayout.visibility = View.GONE
        loadImageFromIntent(mainLayout)
        addCloseButton(bottomLayout)
    }

    override fun onDestroy() {
        // The view is released and dropped first, then the bitmap is recycled to free its pixel
        // memory right away.
        imageView?.release()
        imageView = null
        if (bitmap != null) {
            bitmap!!.recycle()
        }
        super.onDestroy()
    }
}
