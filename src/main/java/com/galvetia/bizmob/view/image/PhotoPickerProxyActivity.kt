/*
 * onCreate launches the picker once, and onActivityResult returns whatever the picker sent. The
 * caller therefore sees the picker's result code and Intent as this activity's own.
 */
package com.galvetia.bizmob.view.image

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

/**
 * Opens the system photo/video picker for the extras "mimeType" and "maxCount", and hands its
 * result (data, or clipData for several items) back to the caller unchanged.
 */
class PhotoPickerProxyActivity : Activity() {
    private val PICK_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the picker is already open, and launching it again would stack a second
        // picker.
        if (savedInstanceState != null) return
        val mimeType = intent.getStringExtra("mimeType") ?: "image/*"
        val maxCount = intent.getIntExtra("maxCount", 1)
        val pick = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                if (mimeType != "*/*") type = mimeType
                // The limit is only given for multiple choice and is capped at MediaStore's own
                // maximum.
                if (maxCount > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, minOf(maxCount, MediaStore.getPickImagesMaxLimit()))
            }
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        }
        startActivityForResult(pick, PICK_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is passed on whatever the request code, and this activity closes.
        setResult(resultCode, data)
        finish()
    }
}
