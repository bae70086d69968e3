/*
 * Hosts a full-screen signature pad and returns the drawing as a 1-bit BMP, Base64-encoded inside
 * a JSON result and optionally written to a file. onCreate reads the launch extras, sizes the
 * canvas through updateViewSize, sets a cancelled result up front and builds the layout.
 * SignatureView then collects touch strokes into its own bitmap, drawing them with the activity's
 * mPaint. The save click captures the view, scales it to the requested width and height, and
 * passes it to encodeBmp, whose encoders write the BMP headers with swapInt and swapShort. Cancel,
 * back and any failure leave the caller with a cancelled result that carries a JSON error.
 */
package com.galvetia.bizmob.core.view.signature

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.resource2.ResourceIds

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import json.*
import json.JsonException
import json.JsonObject2

import kotlin.experimental.or

/**
 * Results are delivered through setResult with the extras "action" and "message". The message is a
 * JSON object whose "result" flag tells success from failure.
 */
class SignatureActivity : Activity() {

    companion object {

        /**
         * Preferred background drawable name; onCreate falls back to "signpad_background" when
         * this one cannot be resolved.
         */
        private const val DRAWABLE_NAME_BG = "lotte_signpad_bg"

        @Throws(IOException::class)
        fun encodeBmp(image: Bitmap, bitsPerPixel: Int): ByteArray {
            val imageWidth = image.width
            val imageHeight = image.height
            val totalPixel = imageWidth*imageHeight
            val pixel = IntArray(totalPixel)

            image.getPixels(pixel, 0, imageWidth, 0, 0, imageWidth, imageHeight)

            return when (bitsPerPixel) {
                1 -> encodeMonochrome(pixel, imageWidth, imageHeight)
                24 -> encode24Bit(pixel, imageWidth, imageHeight)
                else -> encode32Bit(pixel, imageWidth, imageHeight)
            }
        }

        /**
         * @param aPixel rgb
         * @param aImgWidth image width
         * @param aImgHeight image height
         * @return array of bytes in bitmap monochrome(black-and-white) format
         * @throws IOException if writing to the stream fails
         */
        @Throws(IOException::class)
        fun encodeMonochrome(aPixel: IntArray, aImgWidth: Int, aImgHeight: Int): ByteArray {
            // Bytes needed for one row of 1-bit pixels, rounded up. For width 100 this is 107 shr
            // 3 = 13 bytes; 13 % 4 = 1, so 3 padding bytes make each stored row 16 bytes, because
            // BMP rows must be multiples of four.
            val lRowBytes = (aImgWidth + 7) shr 3
            val lRowMod = lRowBytes % 4
            val lRowPadding = if (lRowMod == 0) 0 else 4 - lRowMod
            val lImgSize = (lRowBytes + lRowPadding) * aImgHeight
            // The 54 bytes of file and info headers, plus an 8-byte palette of two 4-byte colour
            // entries, come before the pixel data.
            val lFileSize = 54 + 8 + lImgSize
            val lBos = ByteArrayOutputStream(lFileSize)
            val dos = DataOutputStream(lBos)
            dos.writeByte('B'.toInt())
            dos.writeByte('M'.toInt())
            dos.writeInt(swapInt(lFileSize))
            dos.writeInt(0)
            // Pixel data starts after the headers and the palette, at offset 62.
            dos.writeInt(swapInt(54 + 8))
            dos.writeInt(swapInt(40))
            dos.writeInt(swapInt(aImgWidth))
            // A positive height marks the rows as stored bottom-up, which is why the rows are
            // reversed below.
            dos.writeInt(swapInt(aImgHeight))
            dos.writeShort(swapShort(1).toInt())
            // One plane and one bit per pixel, both written little-endian.
            dos.writeShort(swapShort(1).toInt())
            // Compression, image size, both resolutions and the two colour counts are left at
            // zero, meaning uncompressed data with the default palette length.
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            // First palette entry, index 0. The second entry is written just before the pixel
            // rows, and nothing is written in between.
            dos.writeInt(0) //(black)
            val pxTotal = aImgWidth*aImgHeight

            for (i in 0 until pxTotal) {
                // Only an exact opaque white pixel becomes palette index 1. Every other value,
                // including grey anti-aliased edges and fully transparent pixels, becomes index 0.
                // The caller's array is overwritten in place.
                aPixel[i] = if (aPixel[i] == -0x1) 1 else 0
            }
            // Each row starts on a byte of its own.
            val imgSizeBits = lRowBytes * aImgHeight
            val bytesBuf = ByteArray(imgSizeBits)
            var bitI = 0
            // Packs pixels most-significant bit first: bit 7 - bitN of byte i takes the next pixel
            // while the column (i % lRowBytes) * 8 + bitN lies inside the width. With width 10,
            // byte 0 takes pixels 0 to 7, and byte 1 takes pixels 8 and 9 in bits 7 and 6, leaving
            // its other bits zero.
            for (i in 0 until imgSizeBits) {
                for (bitN in 0..7) {
                    if (i % lRowBytes * 8 + bitN < aImgWidth) {
                        bytesBuf[i] = (bytesBuf[i] or (aPixel[bitI] shl 7 - bitN).toByte())
                        bitI++
                    }
                }
            }
            val bytes = ByteArray(imgSizeBits)
            bitI = 0
            // Copies rows in reverse order, so the top scanline of the bitmap ends up last,
            // matching the bottom-up order that the positive height declares.
            for (y in 0 until aImgHeight) {
                for (x in 0 until lRowBytes) {
                    val mapI = x + lRowBytes * (aImgHeight - y - 1)
                    bytes[mapI] = bytesBuf[bitI]
                    bitI++
                }
            }
            // Second palette entry, used for index 1.
            dos.write(byteArrayOf(-0x1, -0x1, -0x1, -0x1))
            // Each row is followed by its zero padding, so every stored row is a multiple of four
            // bytes.
            for (y in 0 until aImgHeight) {
                dos.write(bytes, y * lRowBytes, lRowBytes)
                dos.write(ByteArray(lRowPadding))
            }
            val resultBytes = lBos.toByteArray()
            lBos.close()

            // Compares the produced length with the size computed up front, so a mismatch between
            // header and data throws instead of returning a malformed file.
            if (resultBytes.size != lFileSize) {
                throw RuntimeException("bad math")
            }
            return resultBytes
        }

        /**
         * @param aPixel rgb
         * @param aImgWidth image width
         * @param aImgHeight image height
         * @return array of bytes in bitmap 24 bit format
         * @throws IOException if writing to the stream fails
         */
        @Throws(IOException::class)
        fun encode24Bit(aPixel: IntArray, aImgWidth: Int, aImgHeight: Int): ByteArray {
            // Three bytes per pixel, padded to four. Width 10 gives 30 bytes; 30 % 4 = 2, so 2
            // padding bytes make 32-byte rows.
            val lRowMod = aImgWidth*3%4
            val lRowPadding = if (lRowMod == 0) 0 else 4 - lRowMod
            val lImgSize = (aImgWidth*3 + lRowPadding)*aImgHeight
            val lFileSize = 54 + lImgSize
            val lBos = ByteArrayOutputStream(lFileSize)
            val dos = DataOutputStream(lBos)

            dos.writeByte('B'.toInt())
            dos.writeByte('M'.toInt())
            dos.writeInt(swapInt(lFileSize))
            dos.writeInt(0)
            // There is no palette, so pixel data begins right after the 54 header bytes.
            dos.writeInt(swapInt(54))
            dos.writeInt(swapInt(40))
            dos.writeInt(swapInt(aImgWidth))
            dos.writeInt(swapInt(aImgHeight))
            dos.writeShort(swapShort(1).toInt())
            dos.writeShort(swapShort(24).toInt())
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)

            // Walks rows from the bottom up and writes each pixel as blue, green, red, taking the
            // low three bytes of the ARGB int and dropping alpha.
            for (y in ((aImgHeight - 1)) downTo 0) {
                for (x in 0 until aImgWidth) {
                    val color = aPixel[aImgWidth*y + x]
                    dos.writeByte(color and 0xFF)
                    dos.writeByte(color shr 8 and 0xFF)
                    dos.writeByte(color shr 16 and 0xFF)
                }
                for (p in 0 until lRowPadding) {
                    dos.writeByte(0)
                }
            }
            val resultBytes = lBos.toByteArray()
            lBos.close()

            if (resultBytes.size != lFileSize) {
                throw RuntimeException("bad math")
            }
            return resultBytes
        }

        /**
         * @param aPixel rgb
         * @param aImgWidth image width
         * @param aImgHeight image height
         * @return array of bytes in bitmap 32 bit format
         * @throws IOException if writing to the stream fails
         */
        @Throws(IOException::class)
        fun encode32Bit(aPixel: IntArray, aImgWidth: Int, aImgHeight: Int): ByteArray {
            // Four bytes per pixel already keep every row on a four-byte boundary, so this always
            // evaluates to zero.
            val lRowPadding = (4 - aImgWidth*4 % 4) % 4
            val lImgSize = (aImgWidth*4 + lRowPadding) * aImgHeight
            val lFileSize = 54 + lImgSize
            val lBos = ByteArrayOutputStream(lFileSize)
            val dos = DataOutputStream(lBos)

            dos.writeByte('B'.toInt())
            dos.writeByte('M'.toInt())
            dos.writeInt(swapInt(lFileSize))
            dos.writeInt(0)
            dos.writeInt(swapInt(54))
            dos.writeInt(swapInt(40))
            dos.writeInt(swapInt(aImgWidth))
            dos.writeInt(swapInt(aImgHeight))
            dos.writeShort(swapShort(1).toInt())
            dos.writeShort(swapShort(32).toInt())
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0)

            for (y in ((aImgHeight - 1)) downTo 0) {
                for (x in 0 until aImgWidth) {
                    // Byte-swapping the ARGB int emits blue, green, red and alpha in that order,
                    // the little-endian layout of a 32-bit BMP pixel.
                    dos.writeInt(swapInt(aPixel[aImgWidth*y + x])) //rgb
                }
                for (p in 0 until lRowPadding) {
                    dos.writeByte(0) //row padding
                }
            }
            val resultBytes = lBos.toByteArray()
            lBos.close()

            if (resultBytes.size != lFileSize) {
                throw RuntimeException("bad math")
            }
            return resultBytes
        }

        //reverses the byte order (BMP fields are little-endian)
        private fun swapInt(v: Int): Int {
            var b0: Int
            var b1: Int
            var b2: Int
            var b3: Int
            // DataOutputStream.writeInt writes big-endian, so swapping first yields little-endian
            // bytes. For example, 62 (0x0000003E) becomes 0x3E000000 and is written as 3E 00 00
            // 00.
            b0 = v and 0xFF
            b1 = v shr 8 and 0xFF
            b2 = v shr 16 and 0xFF
            b3 = v shr 24 and 0xFF
            return b0 shl 24 or (b1 shl 16) or (b2 shl 8) or b3
        }

        /**
         * Two-byte counterpart used before writeShort: 1 becomes 0x0100 and is written as 01 00.
         */
        private fun swapShort(v: Short): Short {
            val b0: Int
            val b1: Int
            b0 = v.toInt() and 0xFF
            b1 = v.toInt() shr 8 and 0xFF
            return (b0 shl 8 or b1).toShort()
        }
    }

    /**
     * Created in onCreate after updateViewSize. The click handler reads its drawing cache and its
     * bitmap canvas.
     */
    private var signatureView: SignatureView? = null

    /**
     * Stroke paint shared with SignatureView. It is set up in onCreate and read on every draw and
     * every stroke commit.
     */
    private var mPaint: Paint? = null
    /**
     * Destination path of the BMP file; while it stays empty, no file is written.
     */
    private var target_path: String? = ""
    private var orientation = "land"
    /**
     * Pixel size of the saved image, taken from the width and height extras.
     */
    private var width = 128
    private var height = 64
    /**
     * On-screen size of the drawing area. updateViewSize computes it before SignatureView
     * allocates its bitmap at this size.
     */
    private var view_width = 128
    private var view_height = 64

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature has to be requested before setContentView, which runs at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val intent = intent

        if (intent.hasExtra("target_path")) {
            target_path = intent.getStringExtra("target_path")
        }

        if(intent.hasExtra("width")) {
            width = intent.getIntExtra("width", 128)
        }

        if(intent.hasExtra("height")) {
            height = intent.getIntExtra("height", 64)
        }

        if(intent.hasExtra("orientation")) {
            // A missing string value turns into the text "null", which matches no case and falls
            // through to UNSPECIFIED. The contains checks are case-sensitive, so "sensorLandscape"
            // and "sensorPortrait" pass over them and reach the exact comparisons. Any value
            // holding "land" or "portrait" in lower case locks that orientation.
            orientation = intent.getStringExtra("orientation").toString()
            requestedOrientation = when {
                orientation.contains("land") -> {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                orientation.contains("portrait") -> {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                orientation == "sensorLandscape" -> {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                orientation == "sensorPortrait" -> {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
                else -> {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Must run after the orientation and size extras are read, because it sizes the canvas
        // from them, and before SignatureView is built.
        updateViewSize(this)

        // The launching intent is reused as the result intent.
        intent.putExtra("action", "OPEN_SIGNATURE")

        // A cancelled result with a generic error is set up front, so the caller gets a failure
        // reply if the activity ends without a button press.
        val out = JsonObject2()
        try {
            out.putBoolean("result", false)
            val error = JsonObject2()
            error.put("code", "PLG001")
            error.put("message", "Unknown error")
            out.put("error", error)
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        intent.putExtra("message", out.toString())
        setResult(RESULT_CANCELED, intent)

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,  // width attributes
            LinearLayout.LayoutParams.WRAP_CONTENT)

        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.VERTICAL
        ll.layoutParams = lp

        val res = resources
        val background: Drawable?
        if(ResourceIds.getDrawableId(this, DRAWABLE_NAME_BG) != 0) {
            background = res.getDrawable(ResourceIds.getDrawableId(this, DRAWABLE_NAME_BG))
        } else {
            background = res.getDrawable(ResourceIds.getDrawableId(this, "signpad_background"))
        }
        ll.background = background

        // The footer height, its right margin and the canvas margins are converted from dp, so
        // they scale with screen density.
        val footerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, resources.displayMetrics).toInt()
        val rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, resources.displayMetrics).toInt()
        val imageButtonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, resources.displayMetrics).toInt()

        //버튼 컨테이너
        val footerLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,  // width attributes
            footerHeight)
        footerLp.setMargins(0, 0, rightMargin, 0)

        val footerLayout = LinearLayout(this)
        footerLayout.orientation = LinearLayout.HORIZONTAL
        footerLayout.layoutParams = footerLp
        footerLayout.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL

        val btnSave = ImageButton(this)
        val btnCancel = ImageButton(this)

        val btnCancelBG: Drawable = res.getDrawable(ResourceIds.getDrawableId(this, "signpad_btn_cancel"))
        val btnSaveBG: Drawable? = res.getDrawable(ResourceIds.getDrawableId(this, "signpad_btn_ok"))

        btnCancel.background = btnCancelBG
        btnSave.background = btnSaveBG

        btnSave.id = ResourceIds.getViewId(this, "signpad_btn_save")
        btnCancel.id = ResourceIds.getViewId(this, "signpad_btn_cancel")

        // Both buttons share onClick, which tells them apart by the view ids set above.
        btnCancel.setOnClickListener(onClick)
        btnSave.setOnClickListener(onClick)

        // The spacers are 30 by 30 raw pixels, not dp, and one sits before each button in the
        // right-aligned footer.
        val buttonLayout = LinearLayout.LayoutParams(30, 30) //pixel
        val spacer1 = LinearLayout(this)
        spacer1.layoutParams = buttonLayout

        val spacer2 = LinearLayout(this)
        spacer2.layoutParams = buttonLayout

        footerLayout.addView(spacer1)
        footerLayout.addView(btnCancel)
        footerLayout.addView(spacer2)
        footerLayout.addView(btnSave)

        // The footer is added first, so the buttons appear above the drawing area.
        ll.addView(footerLayout, footerLp)

        //캔보스 부분 margin
        val drawLayoutLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,  // width attributes
            LinearLayout.LayoutParams.WRAP_CONTENT)
        drawLayoutLp.setMargins(imageButtonWidth, 0, imageButtonWidth, imageButtonWidth)

        val drawLayout = LinearLayout(this)
        drawLayout.orientation = LinearLayout.VERTICAL
        ll.addView(drawLayout, drawLayoutLp)

        //캔버스
        val canvasLayoutLp = LinearLayout.LayoutParams(view_width, view_height)

        // The view's bitmap is view_width by view_height from updateViewSize, the same size as
        // these layout params.
        signatureView = SignatureView(this)
        drawLayout.addView(signatureView, canvasLayoutLp)

        val p = Paint()
        mPaint = p
        p.isAntiAlias = true
        p.isDither = true
        // Opaque black, 12 px round strokes. Because the encoder keeps only pure white, the
        // anti-aliased edges of a stroke also end up black.
        p.color = -0x1000000
        p.style = Paint.Style.STROKE
        p.strokeJoin = Paint.Join.ROUND
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = 12f

        // Pads the content view by the system bar insets, so the pad is not drawn beneath them.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(android.R.id.content)) { v: View, insets: WindowInsetsCompat ->
            applyInsets(v, insets)
        }

        setContentView(ll)
    }

    /**
     * Dispatches on the clicked view's id, which is resolved by name on every click.
     */
    private val onClick = View.OnClickListener { v ->
        if (v.id == ResourceIds.getViewId(this@SignatureActivity, "signpad_btn_save")) {
            // The drawing cache renders the output of onDraw: the white background, the committed
            // strokes and any unfinished path.
            signatureView!!.isDrawingCacheEnabled = true
            signatureView!!.buildDrawingCache()
            // Scales the on-screen view to the requested output size with filtering. Filtering
            // produces grey pixels, which the 1-bit encoder turns black.
            val bitmap = Bitmap.createScaledBitmap(signatureView!!.drawingCache, width, height, true)

            try {
                val bmpBytes = encodeBmp(bitmap, 1)

                var fileName = ""
                if(target_path!!.isNotEmpty()) {
                    // A slash after the first character splits the path into directory and file
                    // name. With no slash, or only a leading one, fileName stays empty and nothing
                    // is written, though file_path is still reported.
                    val index = target_path!!.lastIndexOf('/')

                    if (index > 0) {
                        fileName = target_path!!.substring(index + 1)
                    }

                    //패스 만들기
                    val fileRoot: String
                    if(index > 0) {
                        fileRoot = target_path!!.substring(0, index)
                        val dir = File(fileRoot)
                        if (!dir.exists()) {
                            // If creating the directories fails, FileOutputStream throws when the
                            // file is opened, and the catch below handles it.
                            dir.mkdirs()
                        }
                    }

                    //파일 생성
                    if(fileName.isNotEmpty()) {
                        val file = File(target_path!!)
                        val fos = FileOutputStream(file)
                        fos.write(bmpBytes)
                        fos.close()
                    }
                }

                // NO_WRAP keeps the Base64 text on one line for the JSON field.
                val encoded = Base64.encode(bmpBytes, Base64.NO_WRAP)
                val signData = String(encoded, Charsets.UTF_8)

                val intent = Intent()

                val out = JsonObject2()
                out.putBoolean("result", true)

                out.put("sign_data", signData)
                out.put("file_path", target_path)
                intent.putExtra("action", "OPEN_SIGNATURE")
                intent.putExtra("message", out.toString())
                // Replaces the earlier cancelled result with success. The JSON carries the Base64
                // BMP and the path exactly as it was given.
                setResult(Activity.RESULT_OK, intent)
                finish()

                System.gc()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (v.id == ResourceIds.getViewId(this@SignatureActivity, "signpad_btn_cancel")) {
            // Cancel overwrites the message with a user-cancelled error, the same reply
            // onBackPressed gives.
            val out = JsonObject2()
            try {
                out.putBoolean("result", false)
                val error = JsonObject2()
                error.put("code", "ERR002")
                error.put("message", "User canceled")
                out.put("error", error)
            } catch (e: JsonException) {
                e.printStackTrace()
            }
            intent.putExtra("message", out.toString())
            setResult(Activity.RESULT_CANCELED, intent)
            finish()

            System.gc()
        } else if (v.id == ResourceIds.getViewId(this@SignatureActivity, "signpad_btn_erase")) {
            runOnUiThread {
                // Clearing the bitmap to transparent lets the white background painted by onDraw
                // show through, which erases the committed strokes.
                signatureView!!.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                signatureView!!.invalidate()

            }
        }
    }

    /**
     * Sets view_width and view_height so that the canvas keeps the width-to-height ratio of the
     * output image.
     */
    private fun updateViewSize(context: Context) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenWidth = size.x
        val screenHeight = size.y

        //진짜 가로 세로 구분
        val resWidth = if (screenWidth > screenHeight) screenHeight else screenWidth
        // resWidth is the shorter screen side and resHeight the longer one, whatever the current
        // rotation.
        val resHeight = if (resWidth == screenWidth) screenHeight else screenWidth

        var drawAreaSize = 0

        // These are exact comparisons: only "land" and "sensorLandscape" take the landscape
        // branch, and portrait values and everything else are sized the same way.
        if (orientation != "land" && orientation != "sensorLandscape") {
            if (orientation != "portrait" && orientation != "sensorPortrait") {
                if(width > height) {
                    // The longer output side gets the short screen side minus 60 px, and the other
                    // side is scaled to match. A 1080 by 2280 screen with 128 by 64 output gives
                    // 1020 by 1020 * 64 / 128 = 510. Multiplying before dividing keeps integer
                    // precision.
                    drawAreaSize = (resWidth - 60)
                    view_width = drawAreaSize
                    view_height = view_width * height/width
                } else {
                    drawAreaSize = (resWidth - 60)
                    view_height = drawAreaSize
                    view_width = view_height * width/height
                }
            } else {
                if(width > height) {
                    drawAreaSize = (resWidth - 60)
                    view_width = drawAreaSize
                    view_height = view_width * height/width
                } else {
                    drawAreaSize = (resWidth - 60)
                    view_height = drawAreaSize
                    view_width = view_height * width/height
               }
            }
        } else {
            // The landscape width is 75% of the long screen side. With 2280 px that is 1710, and
            // 128 by 64 output makes the height 855.
            drawAreaSize = (resHeight * 75/100)
            view_width = drawAreaSize
            view_height = view_width * height/width
        }
    }

    //Activity 국한 부분
    inner class SignatureView(context: Context?) : View(context) {
        /**
         * Minimum movement in pixels, on either axis, before a move extends the stroke; smaller
         * moves are ignored to filter out jitter.
         */
        private val TOUCH_TOLERANCE = 4f

        /**
         * Holds the committed strokes. It is allocated at construction, so it keeps the size
         * computed before the view was created even if the view is resized later.
         */
        private val mBitmap: Bitmap = Bitmap.createBitmap(view_width, view_height, Bitmap.Config.ARGB_8888)
        /**
         * Exposed so that the erase action can clear the bitmap.
         */
        val mCanvas: Canvas
        private val mPath: Path

        private val mBitmapPaint: Paint

        private var mX = 0f
        private var mY = 0f

        /**
         * Paints white first, then the committed strokes, then the stroke in progress on top.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint)
            canvas.drawPath(mPath, mPaint!!)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onTouchStart(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    onTouchMove(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    onTouchUp()
                    invalidate()
                }
            }
            // Returning true claims the whole gesture, so move and up events keep arriving.
            return true
        }

        private fun onTouchMove(x: Float, y: Float) {
            val dx = Math.abs(x - mX)
            val dy = Math.abs(y - mY)

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves through the previous point to the midpoint between it and the new point,
                // which smooths the line between sampled points.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
                mX = x
                mY = y
            }
        }

        private fun onTouchStart(x: Float, y: Float) {
            mPath.reset()
            mPath.moveTo(x, y)
            mX = x
            mY = y
        }

        private fun onTouchUp() {
            // Ends the stroke at the last accepted point, commits it to the bitmap and resets the
            // path, so afterwards only the bitmap copy is drawn.
            mPath.lineTo(mX, mY)
            mCanvas.drawPath(mPath, mPaint!!)
            mPath.reset()
        }

        init {
            mCanvas = Canvas(mBitmap)
            mPath = Path()
            mBitmapPaint = Paint(Paint.DITHER_FLAG)
        }
    }

    @Suppress("SameReturnValue")
    private fun applyInsets(v : View, insets : WindowInsetsCompat):WindowInsetsCompat {
        val navigationBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(navigationBars.left, navigationBars.top, navigationBars.right, navigationBars.bottom)

        return insets
    }

    /**
     * Back gives the same user-cancelled reply as the cancel button before finishing.
     */
    override fun onBackPressed() {
        val out = JsonObject2()
        try {
            out.putBoolean("result", false)
            val error = JsonObject2()
            error.put("code", "ERR002")
            error.put("message", "User canceled")
            out.put("error", error)
        } catch (e: JsonException) {
            e.printStackTrace()
        }
        intent.putExtra("message", out.toString())
        setResult(RESULT_CANCELED, intent)
        finish()
    }
}
