/*
 * Shows an editable form of the stored app and server settings held by the BMCManager storage
 * object and writes the edited values back to it. onCreate binds the layout, sets the listeners
 * and only then loads the stored values, so loading the form also runs the spinner and switch
 * listeners. Save checks for empty fields, copies every field into the model, persists it and then
 * opens a menu dialog. The item picked there is returned to the caller as the "type" extra with
 * RESULT_OK. The viewer switch opens or closes a connection through AppLog.logUtil, and -1 in
 * bizMOBViewerRoom means no room has been assigned.
 */
package com.galvetia.bizmob.core.view.networksetting

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.ViewerConnection
import app.networksetting.NetworkSettingBinding
import app.resource2.ImageHelper
import json.*
import json.JsonArray
import json.JsonObject2
import app.log.AppLog
import app.log.JsEventDispatcher.ConnectCallback
import app.resource.LayoutIds
import app.resource.SettingIds
import app.resource.ViewIds

class NetworkSettingActivity : AppCompatActivity() {

    /**
     * Set in onCreate; setViewerRoom or resetViewerRoom called before that would throw because the
     * lateinit is still unset.
     */
    private lateinit var binding: NetworkSettingBinding
    private val TAG = NetworkSettingActivity::class.java.simpleName
    private val manager = BMCManager
    /**
     * Read when the activity is constructed, so the storage must already exist; a null makes the
     * !! throw before onCreate runs.
     */
    private val model = manager.getStorage()!!

    /**
     * Window features have to be requested before any content is set, so requestWindowFeature
     * comes first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // NO ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Stores this instance in a shared holder before the layout is inflated.
        NetworkSettingActivityHolder.networkSettingActivity = this

        binding = NetworkSettingBinding.inflate(layoutInflater)
        // 상태바 및 네비게이션바 스타일링
        enableEdgeToEdge()
        setContentView(binding.root)

        // WindowInsets 처리
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content)
        ) { view, insets ->
            val systemBars =
                    insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With edge-to-edge enabled, the content draws under the status and navigation bars,
            // so it is padded by their insets.
            view.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        // Listener
        setupListeners()
        // Load setting data
        loadSettings()
    }


    // ─── Input Validation ─────────────────────────────────────────────
    private fun View.hasEmptyInput(): Boolean {
        // Collects every blank field that counts as missing; the method returns true as soon as
        // this list holds at least one entry.
        val emptyInputs = mutableListOf<View>()
        // Walks the whole view tree depth first without checking visibility, so fields inside
        // hidden sections are validated too.
        fun collectEmptyInputs(parent: View) {
            when (parent) {
                is EditText -> {
                    if (parent.text.toString().trim().isEmpty()) {
                        // Throws Resources.NotFoundException for an EditText that has no id.
                        val id = parent.resources.getResourceEntryName(parent.id)
                        // A blank context field is filled with "/" as a side effect instead of
                        // being reported, so saving stores "/" for it.
                        if (id.contains("context")) {
                            parent.setText("/")
                        } else if (id.contains("viewer")) {
                            // Exclude from validation
                        } else {
                            emptyInputs.add(parent)
                        }
                    }
                }
                is ViewGroup -> {
                    for (i in 0 until parent.childCount) {
                        collectEmptyInputs(parent.getChildAt(i))
                    }
                }
            }
        }
        collectEmptyInputs(this)
        return emptyInputs.isNotEmpty()
    }

    // ─── BizMOB Viewer Connection ─────────────────────────────────────
    private fun startViewerConnection() {
        model.bizMOBViewerOn = true
        model.save(model)
        model.applyChanges()
        // Does nothing when logUtil is null.
        AppLog.logUtil?.connect(object : ConnectCallback {
            override fun onResult(resultData: JsonObject2) {
                AppLog.debug(TAG, "resultData : $resultData")
                // The callback only logs the reply and strips its "result" key.
                if (resultData.has("result")) resultData.remove("result")
            }
        })
    }

    private fun stopViewerConnection() {
        AppLog.logUtil?.disconnect()
    }

    // ─── Listener ─────────────────────────────────────────────────────
    private fun setupListeners() {
        // Leaving by back stops the connection only when the viewer is on and has no room. The
        // activity finishes without setResult, so the caller gets RESULT_CANCELED.
        onBackPressedDispatcher.addCallback(this) {
            if (model.bizMOBViewerOn && model.bizMOBViewerRoom == -1) {
                stopViewerConnection()
            }
            finish()
        }

        binding.btnClose.setOnClickListener { finish() }

        binding.btnPlus.setOnClickListener { }

        // Each delete icon only clears its own field, and nothing is saved until Save is pressed.
        binding.ivDeleteAppkey.setOnClickListener { binding.etAppKey.setText("") }
        binding.ivDeleteServerIp.setOnClickListener { binding.etServerIp.setText("") }
        binding.ivDeleteServerPort.setOnClickListener { binding.etServerPort.setText("") }
        binding.ivDeleteServerContext.setOnClickListener { binding.etServerContext.setText("") }
        binding.ivDeleteUpdateIp.setOnClickListener { binding.etUpdateIp.setText("") }
        binding.ivDeleteUpdatePort.setOnClickListener { binding.etUpdatePort.setText("") }
        binding.ivDeleteUpdateContext.setOnClickListener { binding.etUpdateContext.setText("") }
        binding.ivDeleteWebResourceIp.setOnClickListener { binding.etWebResourceIp.setText("") }
        binding.ivDeleteWebResourcePort.setOnClickListener {
            binding.etWebResourcePort.setText("")
        }
        binding.ivDeleteWebResourceContext.setOnClickListener {
            binding.etWebResourceContext.setText("")
        }
        binding.ivDeleteAbsoluteResourceUrl.setOnClickListener {
            binding.etAbsoluteResourceUrl.setText("")
        }

        // Also fires after the setSelection calls in loadSettings, so the loaded resource mode
        // decides which section starts visible. Only "web" and "absolute" have a section of their
        // own; every other mode hides both.
        binding.spinnerContentMode.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        when (parent.getItemAtPosition(position).toString()) {
                            "web" -> {
                                binding.llWebResourceInfo.visibility = View.VISIBLE
                                binding.llAbsoluteResourceInfo.visibility = View.GONE
                            }

                            "absolute" -> {
                                binding.llAbsoluteResourceInfo.visibility = View.VISIBLE
                                binding.llWebResourceInfo.visibility = View.GONE
                            }

                            else -> {
                                binding.llWebResourceInfo.visibility = View.GONE
                                binding.llAbsoluteResourceInfo.visibility = View.GONE
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        // Registered before loadSettings, so when the stored flag turns the switch on, this runs
        // while the form is loading. With no room, it opens a connection as soon as the screen
        // appears.
        binding.switchBizmobViewer.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // On with no room (-1) starts a new connection; on with a stored room just shows
                // that room number.
                if (model.bizMOBViewerRoom == -1) {
                    startViewerConnection()
                } else {
                    binding.etBizmobViewerRoom.setText(
                            model.bizMOBViewerRoom.toString())
                }
            } else {
                // Off always clears the room field, but it closes the connection only when no room
                // was assigned.
                binding.etBizmobViewerRoom.setText("")
                if (model.bizMOBViewerRoom == -1) {
                    stopViewerConnection()
                }
            }
        }

        binding.btnSave.setOnClickListener {
            // Validation may change context fields to "/" before saving.
            if (binding.root.hasEmptyInput()) {
                Toast.makeText(
                                this, "빈 항목이 존재합니다.",
                                Toast.LENGTH_SHORT
                        ).show()
            } else {
                saveSettings()
            }
        }
    }

    // ─── Load / Save ──────────────────────────────────────────────────
    private fun loadSettings() {
        binding.etAppKey.setText(model.appKey)
        binding.etServerIp.setText(model.serverIp)
        binding.etServerPort.setText(model.serverPort)
        binding.etServerContext.setText(model.serverContext)
        binding.switchServerSsl.isChecked = model.serverSSL
        binding.etUpdateIp.setText(model.updateIp)
        binding.etUpdatePort.setText(model.updatePort)
        binding.etUpdateContext.setText(model.updateContext)
        binding.switchUpdateSsl.isChecked = model.updateSSL

        val logLevels = resources.getStringArray(SettingIds.log_level)
        val logLevelIdx = logLevels.indexOf(model.logLevel)
        // Falls back to the first log level when the stored value is not in the array.
        binding.spinnerLogLevel.setSelection(0)
        if (logLevelIdx != -1) binding.spinnerLogLevel.setSelection(logLevels.indexOf(model.logLevel))

        // Any stored value other than "0" counts as enabled. The boxes are only ever checked here,
        // never unchecked.
        if (model.webLogLevelLog != "0") binding.checkboxLogLevelLog.isChecked = true
        if (model.webLogLevelDebug != "0") binding.checkboxLogLevelDebug.isChecked = true
        if (model.webLogLevelWarn != "0") binding.checkboxLogLevelWarn.isChecked = true
        if (model.webLogLevelError != "0") binding.checkboxLogLevelError.isChecked = true

        // Accepts either a name or a numeric code. For example, a stored "3" or "web" both select
        // "web", and an unknown value selects "local".
        val resourceMode = when (model.resourceCode) {
            "local", "1" -> "local"
            "assets", "asset", "2" -> "assets"
            "web", "3" -> "web"
            "external", "4" -> "external"
            "absolute", "5" -> "absolute"
            else -> "local"
        }
        val modes = resources.getStringArray(SettingIds.resource_mode)
        val resourceModeIdx = modes.indexOf(resourceMode)
        binding.spinnerContentMode.setSelection(0)
        binding.spinnerContentMode.setSelection(resourceModeIdx)

        binding.etWebResourceIp.setText(model.webResourceIp)
        binding.etWebResourcePort.setText(model.webResourcePort)
        binding.etWebResourceContext.setText(model.webResourceContext)
        binding.switchWebResourceSsl.isChecked = model.contentsSSL
        binding.etAbsoluteResourceUrl.setText(model.absoluteUrl)
        binding.switchBizmobViewer.isChecked = model.bizMOBViewerOn
        if (model.bizMOBViewerRoom != -1) {
            binding.etBizmobViewerRoom.setText(model.bizMOBViewerRoom.toString())
        }
    }

    private fun saveSettings() {
        model.appKey = binding.etAppKey.text.toString()
        model.serverIp = binding.etServerIp.text.toString()
        model.serverPort = binding.etServerPort.text.toString()
        model.serverContext = binding.etServerContext.text.toString()
        model.serverSSL = binding.switchServerSsl.isChecked
        model.updateIp = binding.etUpdateIp.text.toString()
        model.updatePort = binding.etUpdatePort.text.toString()
        model.updateContext = binding.etUpdateContext.text.toString()
        model.updateSSL = binding.switchUpdateSsl.isChecked

        // Stores the spinner's display text itself, which loadSettings later looks up with
        // indexOf.
        model.logLevel = binding.spinnerLogLevel.selectedItem.toString()

        // A checked box stores its view tag as the level value, and an unchecked one stores "0",
        // the value loadSettings reads as off.
        val log = if (binding.checkboxLogLevelLog.isChecked) {
            binding.checkboxLogLevelLog.tag.toString()
        } else "0"

        val debug = if (binding.checkboxLogLevelDebug.isChecked) {
            binding.checkboxLogLevelDebug.tag.toString()
        } else "0"

        val warn = if (binding.checkboxLogLevelWarn.isChecked) {
            binding.checkboxLogLevelWarn.tag.toString()
        } else "0"

        val error = if (binding.checkboxLogLevelError.isChecked) {
            binding.checkboxLogLevelError.tag.toString()
        } else "0"

        model.webLogLevelLog = log
        model.webLogLevelDebug = debug
        model.webLogLevelWarn = warn
        model.webLogLevelError = error

        model.resourceMode = binding.spinnerContentMode.selectedItem.toString()
        // Reads resourceCode back after resourceMode is set. A null throws at !!, and a
        // non-numeric code throws in toInt.
        val mode = model.resourceCode!!
        ImageHelper.applyMode(mode.toInt())

        model.webResourceIp = binding.etWebResourceIp.text.toString()
        model.webResourcePort = binding.etWebResourcePort.text.toString()
        model.webResourceContext = binding.etWebResourceContext.text.toString()
        model.contentsSSL = binding.switchWebResourceSsl.isChecked
        model.resourceOwner = "bizmob"
        model.absoluteUrl = binding.etAbsoluteResourceUrl.text.toString()
        model.bizMOBViewerOn = binding.switchBizmobViewer.isChecked

        // A blank room field is stored as -1, the no-room value. Text that is not an integer makes
        // parseInt throw.
        val room = if (binding.etBizmobViewerRoom.text.isNullOrBlank()) {
            -1
        } else {
            Integer.parseInt(binding.etBizmobViewerRoom.text.toString())
        }
        model.bizMOBViewerRoom = room

        // Everything is written to the model before it is persisted, so the viewer check below
        // sees the values just saved.
        model.save(model)
        model.applyChanges()

        // Closes the connection only when the viewer is off and no room was given.
        if (!model.bizMOBViewerOn && model.bizMOBViewerRoom == -1) {
            stopViewerConnection()
        }

        showMenuDialog()
    }

    // ─── Menu Dialog ──────────────────────────────────────────────────
    private fun showMenuDialog() {
        try {
            val menuArray = JsonArray().apply {
                add(JsonObject2().apply {
                    put("text", "Refresh")
                    put("callback", "refresh")
                })
                add(JsonObject2().apply {
                    put("text", "Restart")
                    put("callback", "restart")
                })
                add(JsonObject2().apply {
                    put("text", "Exit")
                    put("callback", "exit")
                })
            }
            // Splits the menu into two parallel arrays so that the index the dialog reports maps
            // straight to its callback name.
            val menuCallbacks = Array(menuArray.length()) { "" }
            val menuItems = Array(menuArray.length()) { "" }
            for (i in 0 until menuArray.length()) {
                val item = menuArray.getObject(i)
                menuItems[i] = item.getString("text")
                menuCallbacks[i] = item.getString("callback")
            }
            // Only the "exit" entry is drawn in red; every other entry is black.
            val adapter = object : ArrayAdapter<String>(
                    this, LayoutIds.simple_list_item, menuItems
            ) {
                override fun getView(
                        position: Int, convertView: View?, parent: ViewGroup
                ): View {
                    val view = super.getView(position, convertView, parent)
                    // The row layout has to contain this view id, or setTextColor fails on a null
                    // view.
                    val textView = view.findViewById<TextView>(ViewIds.item_text)
                    if (menuCallbacks[position] == "exit") {
                        textView.setTextColor(Color.RED)
                    } else {
                        textView.setTextColor(Color.BLACK)
                    }
                    return view
                }
            }
            // Joins the room only when the viewer is on and a room is set. If logUtil is not a
            // ViewerConnection, the safe cast gives null and the join is skipped.
            if (model.bizMOBViewerOn && model.bizMOBViewerRoom != -1) {
                val viewerConnection = AppLog.logUtil as? ViewerConnection
                viewerConnection?.joinRoom(object : ConnectCallback {
                    override fun onResult(resultData: JsonObject2) {
                        AppLog.debug(TAG, "resultData : $resultData")
                        if (resultData.has("result")) resultData.remove("result")
                    }
                })
            }
            val dialogBuilder = AlertDialog.Builder(this).apply {
                // Back cannot dismiss the dialog, so the screen closes only when the user picks an
                // entry.
                setCancelable(false)
                setAdapter(adapter) { dialog, which ->
                    val callback = menuCallbacks[which]
                    AppLog.debug("selectSaveType", callback)
                    dialog.dismiss()
                    val resultIntent = Intent().apply {
                        putExtra("type", callback)
                    }
                    // Returns "refresh", "restart" or "exit" as the "type" extra together with
                    // RESULT_OK.
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            }
            dialogBuilder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Changes only the field; the model takes the room on the next save.
     */
    fun setViewerRoom(room: String) {
        binding.etBizmobViewerRoom.setText(room)
    }

    fun resetViewerRoom() {
        // Unchecking fires the switch listener, which clears the room field and, when no room is
        // stored, stops the connection; the next line clears the field again.
        binding.switchBizmobViewer.isChecked = false
        binding.etBizmobViewerRoom.setText("")
    }
} // End of class
