/*
 * onCreate fills items from MediaStore and shows them as a multiple-choice list. The OK button
 * copies each checked item into the cache and returns their details. Leaving by Back keeps the
 * cancelled result that is set at startup.
 */
package com.galvetia.bizmob.view.image

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import json.JsonArray
import json.JsonObject2
import java.io.File

/**
 * The in-app gallery: lists the device's images and/or videos (extra "typeList", a JSON array of
 * "image"/"video"), lets the user tick up to "max_count" of them, copies them into the cache and
 * returns "result" and "images" (a JSON array string of {index, filename, uri, size}).
 */
class CustomGalleryActivity : Activity() {
    /**
     * Holds a content Uri and display name per row: images first when wanted, then videos, each
     * newest first.
     */
    private val items = ArrayList<Pair<Uri, String>>()
    private lateinit var list: ListView
    private var maxCount = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maxCount = intent.getIntExtra("max_count", 5)
        val types = JsonArray(intent.getStringExtra("typeList") ?: "[]")
        val wanted = (0 until types.length()).map { types.getString(it) }
        // An empty or missing typeList loads images only.
        if (wanted.isEmpty() || "image" in wanted) load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if ("video" in wanted) load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

        list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(this@CustomGalleryActivity, android.R.layout.simple_list_item_multiple_choice, items.map { it.second })
            // A tick past max_count is taken back.
            setOnItemClickListener { _, _, position, _ -> if (checkedItemCount > maxCount) setItemChecked(position, false) }
        }
        val done = Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener { finishWithSelection() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(done)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Set first, so leaving by Back reports result false.
        setResult(RESULT_CANCELED, Intent().putExtra("result", false))
    }

    private fun load(collection: Uri) {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        contentResolver.query(collection, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
            // The row's _ID appended to the collection Uri gives the item's content Uri.
            while (it.moveToNext()) items.add(ContentUris.withAppendedId(collection, it.getLong(0)) to it.getString(1))
        }
    }

    private fun finishWithSelection() {
        val images = JsonArray()
        val checked = list.checkedItemPositions
        for (i in items.indices) {
            // Checked positions match indexes into items, since the adapter was built from items
            // in the same order.
            if (!checked.get(i)) continue
            val (uri, name) = items[i]
            // Files are named by display name, so two chosen items with the same name write one
            // cache file.
            val file = File(cacheDir, name)
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: continue
            // Skipped items add nothing, so index runs 0, 1, 2 without gaps; size is the copied
            // file's length in bytes.
            images.put(JsonObject2().put("index", images.length()).put("filename", name)
                .put("uri", file.absolutePath).put("size", file.length()))
        }
        // result is true only when at least one item was copied.
        setResult(RESULT_OK, Intent().putExtra("result", images.length() > 0).putExtra("images", images.toString()))
        finish()
    }
}
