/*
 * Records the app's screens as replay events. Curtains root-view callbacks attach draw, layout and
 * touch listeners to each decor view, and every view update queues a capture through the
 * debouncer. captureSnapshot maps the visible views into a SnapshotNode tree on the calling
 * thread. The tree is then handed to backgroundProcessor, which turns it into a full snapshot or a
 * diff against replayState.lastSnapshot. The resulting events go to uploadPipeline's channels for
 * writing and upload. Recording is gated by shouldRecord, and the session, sampling and privacy
 * state can be replaced at runtime by setters and remote config.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.common.Logger.LogMode
import com.amplitude.common.android.LogcatLogger
import com.amplitude.core.ServerZone
import com.google.gson.Gson
import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.TouchEventInterceptor
import curtains.onDecorViewReady
import curtains.phoneWindow
import curtains.touchEventInterceptors
import curtains.windowAttachCount
import app.replay.ActivityCallbackErrorLog
import app.replay.AttachToViewLog
import app.replay.AttributesPayload
import app.replay.BandwidthThrottler
import app.replay.BootstrapCoroutine
import app.replay.CaptureDisabledLog
import app.replay.CaptureSnapshotAction
import app.replay.ConfigChangeReference
import app.replay.ConfigChangedHandlerRef
import app.replay.DetachFromViewLog
import app.replay.EventQueue
import app.replay.EventSerializer
import app.replay.EventStorage
import app.replay.EventToJsonFunction
import app.replay.EventUploadLoop
import app.replay.FullSnapshotEvent
import app.replay.HtmlRenderer
import app.replay.IdGenerator
import app.replay.ImageRef
import app.replay.IncrementalSnapshotMessage
import app.replay.InteractionType
import app.replay.LatencySkipLog
import app.replay.LowMemoryMessage
import app.replay.LowMemoryResumeLog
import app.replay.MemoryLevel
import app.replay.MemoryLowLog
import app.replay.MessageData
import app.replay.MessageType
import app.replay.MetaEvent
import app.replay.MetaEventLog
import app.replay.MutationPayload
import app.replay.MutationSnapshot
import app.replay.NetworkCallback
import app.replay.NetworkStateMonitor
import app.replay.NoIncrementalChangesMessage
import app.replay.NodeRecord
import app.replay.RecordingStoppedLog
import app.replay.OptOutConfigLog
import app.replay.PackFunction
import app.replay.PerfStatsMessage
import app.replay.ProcessingLatencyLog
import app.replay.RateComparator
import app.replay.ReflectionLogger
import app.replay.RemovedNode
import app.replay.ReplayCoroutineRunner
import app.replay.ReplayUploader
import app.replay.RequestBuilder
import app.replay.SampleRateFilter
import app.replay.SamplingSkipLog
import app.replay.ScheduledExecutorFactory
import app.replay.SessionIdMissingLog
import app.replay.SessionIdProvider
import app.replay.SessionReplayLogger
import app.replay.SnapshotDurationLog
import app.replay.AverageSnapshotDurationLog
import app.replay.SnapshotErrorMessage
import app.replay.SnapshotException
import app.replay.SnapshotMessage
import app.replay.SnapshotNode
import app.replay.SnapshotStartLog
import app.replay.StartSessionReplayCoroutine
import app.replay.StopReplayAction
import app.replay.stopSessionReplay
import app.replay.StorageLimitEnforcer
import app.replay.StoreEventsAdapter
import app.replay.TextNode
import app.replay.TimingStats
import app.replay.TouchListener
import app.replay.TreeDiff
import app.replay.UnmeteredConnectivityChecker
import app.replay.UploadErrorMessage
import app.replay.UploadPipelineStartBlock
import app.replay.ViewElement
import app.replay.ViewHierarchyMapper
import app.replay.ViewMaskCache
import app.replay.ViewNode
import app.replay.HierarchyNode
import app.replay.NodeDescriptor
import app.replay.ViewTreeTracker
import app.replay.ViewUtils
import app.replay.WebViewManager
import app.replay.WindowAttacher
import app.replay.WindowListeners
import app.replay.WindowManagerInitializer
import app.replay.WriteQueueMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import logging.LogListener
import logging.log
import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

/**
 * Implements the activity lifecycle and memory callbacks so it can register itself with the
 * Application, and CoroutineScope so start, stop and warm-up work run on its own job. The context
 * is cast to Application, so passing an Activity or other non-Application context throws
 * ClassCastException during construction.
 */
class SessionReplay(
    val apiKey: String,
    val context: Context,
    deviceId: String,
    sessionId: Long,
    internal var optOut: Boolean = false,
    internal var sampleRate: Number = 0.0,
    var logger: LogListener? = LogcatLogger(),
    enableRemoteConfig: Boolean = true,
    internal var serverZone: ServerZone = ServerZone.US,
    private var serverUrl: String? = null,
    bandwidthLimitBytes: Int? = null,
    storageLimitMB: Int? = null,
    internal val internalOptions: InternalOptions = InternalOptions(),
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    internal val library: String = Library + "/" + Version,
    private val autoStart: Boolean = true,
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2, CoroutineScope {
    /**
     * Runs session-level work such as stop, storage cleanup and bootstrap; it is separate from
     * this class's own coroutine scope, so shutdown's cancel does not cover it.
     */
    private val sessionReplayDispatchers = ReplayCoroutineRunner()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others started through
     * this scope.
     */
    private val job = SupervisorJob()
    /**
     * Cleared by remote config through onConfigChangedHandler; while false, shouldRecord refuses
     * and flush does nothing.
     */
    var captureEnabled: Boolean = true
    /**
     * Bytes, with a floor of 90 MiB. With the default 100 MB the limit is 100,000,000, which beats
     * 94,371,840. Passing 50 gives 50,000,000, so the floor of 94,371,840 is used.
     */
    var storageLimitBytes = max(90L * 1024 * 1024, (storageLimitMB ?: 100) * 1000000L)

    /**
     * Defaults to 10,000,000 bytes when no limit is passed.
     */
    private val bandwidthLimitBytes = bandwidthLimitBytes ?: (10 * 1000 * 1000)
    /**
     * Ids of images whose CSS rule has already been emitted. A full snapshot clears it, and
     * incremental snapshots add to it so each rule is sent once until the next full snapshot.
     */
    private val existingImageIdentifiers = ArrayList<String>()
    /**
     * Set only by checkMemory. onTrimMemory returns early while it is true, so in this class only
     * a sessionId change can clear it again.
     */
    private var lowMemoryMode = false

    var deviceId: String = deviceId
        set(value) {
            // The replay id is rebuilt eagerly because getSessionReplayProperties reads the cached
            // value, not the live fields.
            field = value
            sessionReplayId = getSessionReplayId()
        }

    var sessionId: Long = sessionId
        set(value) {
            // Setting the same id again is a no-op, so no config fetch, cleanup or stop happens.
            if (value == field) return
            // A new session is the only point where low-memory mode gets rechecked and can be
            // left.
            if (lowMemoryMode) {
                checkMemory()
                if (!lowMemoryMode) {
                    sessionReplayLogger.logInfo(LowMemoryResumeLog)
                }
            }

            // Config and cleanup are started before the field changes. The new id is stored only
            // after that, and then the current recording is stopped on the session dispatcher.
            configManager.fetchRemoteConfig(context, library, ConfigChangeReference(this@SessionReplay))
            // clean up storage
            storageCleanup()

            field = value
            sessionReplayId = getSessionReplayId()

            sessionReplayDispatchers.launch { StopReplayAction(this@SessionReplay).stop() }
        }

    /**
     * Cached as "deviceId/sessionId"; device "abc" with session 1700 gives "abc/1700".
     */
    private var sessionReplayId: String = getSessionReplayId()
    /**
     * Assigned in attachNetworkListener during bootstrap. It must be set before
     * startNetworkListener runs, which has no isInitialized guard, unlike stopNetworkListener.
     */
    private lateinit var unmeteredNetworkListener: NetworkStateMonitor
    private var unmeteredConnectivityChecker: UnmeteredConnectivityChecker? = null
    internal val sessionReplayLogger = SessionReplayLogger(logger)
    /**
     * Receives CaptureSnapshotAction objects from submitSnapshot instead of capturing inline on
     * each draw callback.
     */
    private val debouncer = EventQueue(this, sessionReplayLogger)
    private val viewCache = ViewMaskCache(privacyConfig, sessionReplayLogger)
    /**
     * Created on first use. It runs snapshot processing, cache eviction, flushes and background
     * event storage off the calling thread.
     */
    val backgroundProcessor: ScheduledExecutorService by lazy(ScheduledExecutorFactory)
    private val webViewManager = WebViewManager(StoreEventsAdapter(this), sessionReplayLogger, context)
    internal val gson = Gson()
    internal val prettyGson: Gson = Gson().newBuilder().setPrettyPrinting().create()
    internal val replayState = ViewTreeTracker()
    internal val snapshotSequence = AtomicLong()
    private val snapshot =
        ViewHierarchyMapper(
            sessionReplayLogger,
            viewCache,
            webViewManager,
        )
    private val packer = EventSerializer()
    /**
     * Chosen once at construction, so changing internalOptions.pack later has no effect on the
     * format.
     */
    internal val packFn = if (internalOptions.pack) {
        PackFunction(packer)
    } else {
        EventToJsonFunction(this)
    }
    /**
     * Replaced, not mutated, when remote config delivers a new sample rate.
     */
    internal var sampler: SampleRateFilter = SampleRateFilter(sampleRate)
    private val transformer = HtmlRenderer
    val storage = EventStorage(this, context, sessionReplayLogger)
    /**
     * Shares storage with the uploader and receives the limit resolved above.
     * attachNetworkListener turns throttling off on unmetered connections.
     */
    internal val bandwidthThrottler = BandwidthThrottler(this.bandwidthLimitBytes, storage, sessionReplayLogger)
    private val uploadPipeline =
        ReplayUploader(this, storage, sessionReplayDispatchers, sessionReplayLogger, bandwidthThrottler)
    internal val sessionReplayServer = RequestBuilder(sessionReplayLogger)
    private val remoteConfigServer: RemoteConfigServer = RemoteConfigServer(serverZone, sessionReplayLogger)
    /**
     * The local privacy config and sample rate are the starting config. Remote updates arrive
     * through onConfigChangedHandler.
     */
    private val configManager =
        ConfigManager(
            apiKey,
            optOut,
            enableRemoteConfig,
            SessionReplayConfig(privacyConfig, SamplingConfig(true, sampleRate.toDouble())),
            remoteConfigServer,
            storage,
            sessionReplayDispatchers,
            sessionReplayLogger,
        )
    /**
     * Held weakly so this object does not keep the Application alive. Each use checks get() for
     * null.
     */
    private val application = WeakReference(context as Application)
    /**
     * One listener instance, so attachAllListeners and detachAllListeners add and remove the same
     * object from Curtains.
     */
    private val onRootViewsChangedListener =
        OnRootViewsChangedListener { view, added ->
            if (added) {
                rootViewAdded(view)
            } else {
                rootViewRemoved(view)
            }
        }
    /**
     * Read first by shouldRecord. While false, nothing is captured or stored.
     */
    var isStarted = false
    /**
     * Lazy, because getScreenDimensions is the only user and runs only on capture.
     */
    private val windowManager: WindowManager by lazy(WindowManagerInitializer(this))
    /**
     * Shared lock for start coroutines.
     */
    internal val startMutex = Mutex()

    /**
     * Kept after all property declarations: Kotlin runs initializers top to bottom, and bootstrap
     * touches configManager, uploadPipeline and the others, which must already exist.
     */
    init {
        warmUpReflectionUtils()
        bootstrap()
    }

    /**
     * Runs once from bootstrap. It sets the initial throttling state and creates the monitor, but
     * does not start listening; startNetworkListener does that.
     */
    private fun attachNetworkListener() {
        unmeteredConnectivityChecker =
            UnmeteredConnectivityChecker(context, sessionReplayLogger)
        // A failed or missing checker counts as metered, which leaves throttling on.
        val isUnmetered = unmeteredConnectivityChecker?.isUnmetered() ?: false
        bandwidthThrottler.enabled = !isUnmetered

        unmeteredNetworkListener = NetworkStateMonitor(context, sessionReplayLogger)
        unmeteredNetworkListener.sessionListener = NetworkCallback(this)
    }

    /**
     * Records the decor as a capture root and hooks draw, layout and touch events of its window. A
     * repeated call for the same decor adds nothing twice.
     */
    fun attachToView(
        decor: View,
        window: Window,
    ) {
        sessionReplayLogger.log(AttachToViewLog(decor))
        // Both callbacks only queue a capture. The pre-draw one returns true, so the frame is
        // never cancelled.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener { onViewUpdatedHandler() }
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { onViewUpdatedHandler() }
        val touchListener = getOnTouchEventListener()
        val stateData = WindowListeners(preDrawListener, globalLayoutListener, touchListener, window)

        if (!replayState.pendingViews.contains(decor)) {
            replayState.pendingViews.add(decor)
        }
        // register the listeners only once per view
        if (!replayState.listenerMap.containsKey(decor)) {
            replayState.listenerMap[decor] = stateData
            decor.viewTreeObserver.addOnPreDrawListener(preDrawListener)
            decor.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            window.touchEventInterceptors.add(touchListener)
        }
    }

    /**
     * Order matters: the replay id is set, then the network monitor is created before any start
     * can use it. Remote config is then requested and the bootstrap coroutine launched, and both
     * upload loops are running before autoStart can begin recording.
     */
    private fun bootstrap() {
        this.sessionReplayId = getSessionReplayId()
        this.attachNetworkListener()
        this.configManager.fetchRemoteConfig(
            this.context,
            this.library,
            ConfigChangedHandlerRef(this@SessionReplay),
        )

        sessionReplayDispatchers.launch { BootstrapCoroutine(this@SessionReplay).run() }

        // start the upload pipeline
        uploadPipeline.isRunning = true
        val pipelineDispatchers = uploadPipeline.runner
        // The upload loop runs on the network dispatcher and the startup block on the storage
        // dispatcher, both in the pipeline's own scope.
        pipelineDispatchers.scope.launch(pipelineDispatchers.networkIODispatcher) { EventUploadLoop(uploadPipeline).run() }
        pipelineDispatchers.scope.launch(
            pipelineDispatchers.storageIODispatcher,
        ) { UploadPipelineStartBlock(uploadPipeline).run() }

        // With autoStart false, nothing is recorded until the caller invokes start.
        if (this.autoStart) {
            start()
        }
    }

    /**
     * Maps each pending decor view that is visible on screen, giving each one at most 10 ms of
     * tree walking. If every root succeeds, processing moves to backgroundProcessor; if any root
     * fails, the whole frame is dropped and another capture is queued. With no visible views, an
     * empty root is still submitted.
     */
    fun captureSnapshot() {
        if (!shouldRecord()) {
            return
        }

        val millis = System.currentTimeMillis()
        // Measured now, so the size sent with the tree matches the moment of capture.
        val screenSize = getScreenDimensions()
        val results =
            replayState.pendingViews
                .filter { ViewUtils.isVisibleOnScreen(it) }
                .map { v ->
                    val queue = ArrayDeque<HierarchyNode>()
                    val startMs = System.currentTimeMillis()
                    var rootNode: SnapshotNode? = null
                    try {
                        queue.add(ViewNode(v, null))
                        // map the hierarchy within a 10 ms budget
                        while (queue.isNotEmpty() && System.currentTimeMillis() - startMs < 10) {
                            // processNextNode consumes from the queue and may enqueue children.
                            // The first value it returns becomes this root's tree.
                            val next = snapshot.processNextNode(queue)
                            if (rootNode == null) {
                                rootNode = next
                            }
                        }
                        // A non-empty queue means the budget ran out mid-walk. An empty queue with
                        // no root means the walk produced nothing.
                        if (queue.isEmpty() && rootNode != null) {
                            Result.success(rootNode)
                        } else if (queue.isNotEmpty()) {
                            Result.failure(SnapshotException("Time limit reached"))
                        } else {
                            Result.failure(SnapshotException("Root node is null"))
                        }
                    } catch (throwable: Throwable) {
                        Diagnostics.trackError(throwable, "Snapshot.create")
                        Result.failure(throwable)
                    }
                }

        // One failed root fails the whole frame, so a partial screen is never sent.
        val failedResult = results.firstOrNull { it.isFailure }

        if (failedResult != null) {
            val duration = System.currentTimeMillis() - millis
            sessionReplayLogger.log(SnapshotMessage(failedResult, duration))
            // Retries by queueing a fresh capture through the debouncer.
            submitSnapshot()
        } else {
            val w = screenSize.x
            val h = screenSize.y
            // Synthetic root sized to the screen, whose children are the per-window trees in
            // pendingViews order.
            val root = SnapshotNode(
                SessionIdProvider.nextRootId(),
                SR_ROOT,
                SR_ROOT,
                children = results.mapNotNull { it.getOrNull() },
                x = 0,
                y = 0,
                alpha = 0f,
                w = w,
                h = h,
            )

            val duration = System.currentTimeMillis() - millis
            // Running totals are only kept when a TimingStats logger exists and has DEBUG enabled.
            TimingStats.logger?.let {
                if (it.isEnabled(LogMode.DEBUG)) {
                    TimingStats.totalCaptureMs += duration.toFloat()
                    ++TimingStats.captureCount
                }
            }

            Diagnostics.trackCaptureMs(duration)

            sessionReplayLogger.log(SnapshotDurationLog(duration))
            // The tree is handed off with its capture time; any exception in processing is
            // reported and logged, not rethrown.
            backgroundProcessor.submit(
                Runnable {
                    runCatching {
                        processSnapshot(root, millis, screenSize)
                    }
                        .onFailure { throwable -> Diagnostics.trackError(throwable, "submitSnapshot") }
                        .onFailure { throwable -> sessionReplayLogger.logError(throwable, SnapshotErrorMessage(throwable)) }
                },
            )
        }
    }

    /**
     * Updates lowMemoryMode from ActivityManager's lowMemory flag. When the Application is gone or
     * the service is unavailable, the level is UNKNOWN and the mode stays as it was.
     */
    private fun checkMemory() {
        val memoryLevel: MemoryLevel =
            application.get()?.getSystemService(Context.ACTIVITY_SERVICE)?.let { it as ActivityManager }?.let {
                val memoryInfo = ActivityManager.MemoryInfo()
                it.getMemoryInfo(memoryInfo)

                if (memoryInfo.lowMemory) MemoryLevel.LOW else MemoryLevel.OK
            } ?: MemoryLevel.UNKNOWN

        when (memoryLevel) {
            MemoryLevel.UNKNOWN -> {
                // don't change mode
            }
            MemoryLevel.LOW -> {
                lowMemoryMode = true
            }
            MemoryLevel.OK -> {
                lowMemoryMode = false
            }
        }
    }

    /**
     * Undoes attachAllListeners and detaches every pending view. All of it runs in one
     * runCatching, so an exception stops the later steps and is only reported.
     */
    fun detachAllListeners() {
        runCatching {
            stopNetworkListener()
            Curtains.onRootViewsChangedListeners.remove(onRootViewsChangedListener)
            replayState.pendingViews.forEach {
                replayState.detachView(it)
            }
            application.get()?.unregisterComponentCallbacks(this)
            application.get()?.unregisterActivityLifecycleCallbacks(this)
        }.onFailure { throwable -> Diagnostics.trackError(throwable, "detach all listeners") }
    }

    /**
     * Uses the plain Gson instance, so output is compact, not pretty-printed.
     */
    fun eventToJson(event: MessageData): String {
        return gson.toJson(event)
    }

    /**
     * Emits a MetaEvent with the screen size and then a FullSnapshotEvent. The two take
     * consecutive sequence numbers, for example 7 and 8. Every image rule is rebuilt from scratch,
     * and the result switches replayState into incremental mode.
     */
    private fun fullSnapshot(
        node: SnapshotNode,
        screenSize: Point,
        timeStampMs: Long,
    ) {
        sessionReplayLogger.log(SnapshotStartLog)

        val w = screenSize.x
        val h = screenSize.y
        val metaEventForScreen: MetaEvent =
            MetaEvent(
                w,
                h,
                timeStampMs,
                "android://${context.packageName}",
                snapshotSequence.incrementAndGet(),
            )

        // Logs meta event type
        sessionReplayLogger.log(
            MetaEventLog(
                this,
                metaEventForScreen,
            ),
        )

        // render html from tree
        existingImageIdentifiers.clear()
        // convertNode fills this list with every image it meets. The fold keeps the first rule for
        // each id, so a duplicate image id adds one rule only.
        val imageNodes = ArrayList<ImageRef>()
        val root = transformer.convertNode(node, imageNodes)
        val styles =
            imageNodes.fold(mutableListOf<String>()) { acc, m ->
                if (!existingImageIdentifiers.contains(m.id)) {
                    existingImageIdentifiers.add(m.id)
                    acc.add(transformer.buildImageRule(m.image, m.id))
                }
                acc
            }

        val styleString = styles.joinToString("\n")
        var htmlNode: ViewElement? = null
        // With transform on, the tree is wrapped as html with a head holding the style rules and a
        // body holding the converted root. Otherwise the raw SnapshotNode is sent and the rules
        // are dropped.
        if (internalOptions.transform) {
            val textNode: ViewElement = TextNode(IdGenerator.next(), styleString, isStyle = true)
            val styleNode = NodeDescriptor(SessionIdProvider.nextStyleId(), "style", children = listOf(textNode))
            val headNode = NodeDescriptor(IdGenerator.next(), "head", children = listOf(styleNode))
            val bodyNode = NodeDescriptor(SessionIdProvider.nextId(), "body", children = listOf(root))
            htmlNode = NodeDescriptor(IdGenerator.next(), "html", children = listOf(headNode, bodyNode))
        }

        val event: MessageData =
            FullSnapshotEvent(
                htmlNode ?: node,
                timestamp = timeStampMs,
                sequence = snapshotSequence.incrementAndGet(),
                documentId = IdGenerator.next(),
            )

        // Payloads are only pretty-printed to the logger when both logPayloads and pack are on.
        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.log(prettyGson.toJson(event))
        }

        // Storing and the tracking flags are updated together under the replayState lock.
        synchronized(replayState) {
            storeEventsForSession(listOf(metaEventForScreen, event), sessionId)

            // after send full snapshot set the flag on,
            // so future updates would be send as mutation
            replayState.isTracking = true
            // Compared in processSnapshot; a different size forces the next snapshot to be full.
            replayState.lastScreenSize = screenSize
        }
    }

    /**
     * Diffs the new tree against the previous one and emits a single MutationSnapshot. Without a
     * previous snapshot, or when nothing changed, it returns without storing anything or using a
     * sequence number.
     */
    private fun incrementalSnapshot(
        node: SnapshotNode,
        timeStampMs: Long,
    ) {
        val lastSnapshot = replayState.lastSnapshot ?: return
        val oldTree = listOf(lastSnapshot)
        val newTree = listOf(node)
        val images = ArrayList<ImageRef>()

        sessionReplayLogger.log(IncrementalSnapshotMessage)

        // Returns added nodes, removed nodes and pairs whose second element is the new version of
        // a changed node.
        val (addedNodes, removedNodes, changedAttributes) = TreeDiff.diff(oldTree, newTree)
        if (addedNodes.isEmpty() &&
            removedNodes.isEmpty() &&
            changedAttributes.isEmpty()
        ) {
            // nothing has been captured
            sessionReplayLogger.log(NoIncrementalChangesMessage)
            return
        }

        // Added nodes are converted only when transform is on. A node without a parent gets a
        // fresh id from SessionIdProvider as its parent id.
        val adds =
            addedNodes.map { node ->
                val element = if (internalOptions.transform) transformer.convertNode(node, images) else node

                // assign parent ID for remaining added nodes
                NodeRecord(element, node.parentId() ?: SessionIdProvider.nextId(), node.nextId())
            }
        val removals =
            removedNodes.map {
                RemovedNode(it.id, it.parentId())
            }
        val attrs =
            changedAttributes.map {
                val node = it.second
                val attrs = transformer.nodeAttributes(node, images)
                AttributesPayload(node.id, attrs)
            }

        // Only images not yet sent since the last full snapshot become new style text nodes. Each
        // one is parented to an id from SessionIdProvider.nextStyleId, the same source used for
        // the style element in full snapshots.
        val styles =
            images.fold(mutableListOf<NodeRecord>()) { acc, m ->
                if (!existingImageIdentifiers.contains(m.id)) {
                    existingImageIdentifiers.add(m.id)
                    val node: ViewElement =
                        TextNode(
                            IdGenerator.next(),
                            transformer.buildImageRule(m.image, m.id),
                            isStyle = true,
                        )
                    acc.add(NodeRecord(node, SessionIdProvider.nextStyleId(), null))
                }
                acc
            }

        // Style additions follow the node additions in the adds list, and texts is always empty.
        val mutationData =
            MutationPayload(
                adds = adds + styles,
                removes = removals,
                attributes = attrs,
                source = InteractionType.Mutation.typeId(),
                texts = emptyList<String>(),
                null,
            )

        val mutation: MessageData =
            MutationSnapshot(
                mutationData,
                timestamp = timeStampMs,
                sequence = snapshotSequence.incrementAndGet(),
            )

        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.log(prettyGson.toJson(mutation))
        }

        // No lock here, unlike fullSnapshot.
        storeEventsForSession(listOf(mutation), sessionId)
    }

    /**
     * Depth-first, parent before children, over the whole tree. Deep trees recurse once per level.
     */
    private fun postProcessSnapshot(node: SnapshotNode) {
        node.postProcess(viewCache, sessionReplayLogger)
        for (child in node.children()) {
            postProcessSnapshot(child)
        }
    }

    /**
     * Runs on backgroundProcessor and takes `start` as the capture time. It drops frames that
     * waited too long, post-processes the tree, and then sends it as a full or incremental
     * snapshot. The tree is then stored as the base for the next diff.
     */
    private fun processSnapshot(
        node: SnapshotNode,
        start: Long,
        screenSize: Point,
    ) {
        // Example: captured at 1,000 ms and processed at 1,600 ms gives 600, which is over 500.
        // The frame is skipped, and lastSnapshot keeps the older tree.
        val catchup = System.currentTimeMillis() - start

        sessionReplayLogger.log(ProcessingLatencyLog(catchup))

        // too much lag, skip this snapshot
        if (catchup > 500) {
            sessionReplayLogger.log(LatencySkipLog(catchup))
            return
        }

        postProcessSnapshot(node)

        TimingStats.logger?.let {
            if (it.isEnabled(LogMode.DEBUG)) {
                TimingStats.recordTimings(node)

                TimingStats.processedCount++
                if (TimingStats.processedCount % 50 == 0) {
                    // Every 50th processed snapshot logs up to five entries in RateComparator
                    // order; with three entries, all three are logged.
                    val stats =
                        TimingStats.statsByName.values.sortedWith(RateComparator())
                    TimingStats.logger?.log(AverageSnapshotDurationLog)
                    for (x in 0 until min(5, stats.size)) {
                        val next = stats[x]
                        // Average milliseconds per recorded timing for that entry.
                        val rate = next.totalMs / next.count
                        TimingStats.logger?.log(PerfStatsMessage(next, rate))
                    }
                }
            }
        }

        // process snapshot data
        if (replayState.lastSnapshot == null ||
            replayState.isTracking.not() || // we want to send a full snapshot
            replayState.lastScreenSize != screenSize
        ) { // the screen size has changed
            // A full snapshot is sent when there is no base tree, when tracking is off, or when
            // the size changed, for example after a rotation from 1080x2400 to 2400x1080.
            fullSnapshot(node, screenSize, start)
        } else {
            incrementalSnapshot(node, start)
        }

        // keep the previous reference
        replayState.lastSnapshot = node
    }

    /**
     * Queues each event as a WRITE message in order. trySend never suspends, so this can be called
     * from the main thread or the executor.
     */
    fun storeEventsForSession(
        events: List<MessageData>,
        sessionId: Long,
    ) {
        for (event in events) {
            uploadPipeline.eventChannel.trySend(WriteQueueMessage(MessageType.WRITE, event))
        }
    }

    /**
     * All capture requests funnel through the debouncer channel, using the non-suspending trySend.
     */
    private fun submitSnapshot() {
        val action = CaptureSnapshotAction(this)

        debouncer.channel.trySend(action)
    }

    /**
     * A FLUSH message with no event asks the pipeline to upload what has been written.
     */
    private fun uploadReplayEvents() {
        runCatching {
            uploadPipeline.eventChannel.trySend(WriteQueueMessage(MessageType.FLUSH, null))
        }.onFailure { throwable -> Diagnostics.trackError(throwable, "uploadReplayEvents") }
            .onFailure { throwable -> sessionReplayLogger.logError(throwable, UploadErrorMessage(throwable)) }
    }

    /**
     * Listeners come off first, then both pipeline channels are closed and the loop flag cleared.
     * Finally this object's own scope is cancelled, which stops coroutines launched through start,
     * stop and warm-up.
     */
    fun shutdown() {
        sessionReplayLogger.delegate?.log("shutdown")

        this.detachAllListeners()
        uploadPipeline.uploadChannel.close()
        uploadPipeline.eventChannel.close()
        uploadPipeline.isRunning = false
        this.cancel()
    }

    /**
     * Starts network monitoring and subscribes to Curtains. It then replays rootViewAdded for the
     * root views that already exist, so screens opened before start are captured too. Failures are
     * reported and logged as warnings.
     */
    fun attachAllListeners() {
        runCatching {
            startNetworkListener()
            Curtains.onRootViewsChangedListeners.add(onRootViewsChangedListener)
            Curtains.rootViews.forEach {
                rootViewAdded(it)
            }

            application.get()?.registerActivityLifecycleCallbacks(this)
            application.get()?.registerComponentCallbacks(this)
        }.onFailure { throwable -> Diagnostics.trackError(throwable, "startup") }
            .onFailure { throwable -> sessionReplayLogger.logWarning(ActivityCallbackErrorLog(throwable)) }
    }

    private fun detachFromView(decor: View) {
        sessionReplayLogger.log(DetachFromViewLog(decor))
        replayState.detachView(decor)
    }

    /**
     * A new TouchListener is made for each attached window.
     */
    private fun getOnTouchEventListener(): TouchEventInterceptor {
        return TouchListener(this)
    }

    /**
     * From Android R, the current window metrics bounds are used; earlier versions use the default
     * display's real size.
     */
    private fun getScreenDimensions(): Point {
        val screenSize = Point()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics

            screenSize.x = windowMetrics.bounds.width()
            screenSize.y = windowMetrics.bounds.height()
        } else {
            // Display#getSize will give the full screen size minus the status bar
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(screenSize)
        }
        return screenSize
    }

    fun getServerUrl(serverZone: ServerZone): String {
        // An explicit server URL always wins over the zone.
        this.serverUrl?.let { return it }

        // Only EU gets its own endpoint; every other zone uses the default one.
        return if (serverZone == ServerZone.EU) {
            "https://api-sr.eu.amplitude.com/sessions/v2/track"
        } else {
            "https://api-sr.amplitude.com/sessions/v2/track"
        }
    }

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }

    private fun getSessionReplayId(): String {
        return "$deviceId/$sessionId"
    }

    /**
     * Zero and negative ids count as no session, and shouldRecord refuses them.
     */
    private fun isSessionIdValid(): Boolean {
        return sessionId > 0
    }

    /**
     * Applies remote config. The view cache is cleared only when a privacy config is present and
     * its mask level differs. Sampling fields that are null leave the current values as they are.
     */
    fun onConfigChangedHandler(
        oldConfig: SessionReplayConfig,
        newConfig: SessionReplayConfig,
    ) {
        // The cache update runs on backgroundProcessor, the same executor that processes snapshots
        // and reads viewCache.
        if (newConfig.privacyConfig != null && oldConfig.privacyConfig?.maskLevel != newConfig.privacyConfig?.maskLevel) {
            // mask level changed, clear cache
            backgroundProcessor.submit {
                viewCache.privacyConfig = newConfig.privacyConfig!!
                viewCache.cache.evictAll()
            }
        }

        if (newConfig.samplingConfig != null) {
            if (newConfig.samplingConfig.sampleRate != null) {
                sampleRate = newConfig.samplingConfig.sampleRate
                sampler = SampleRateFilter(newConfig.samplingConfig.sampleRate)
            }

            if (newConfig.samplingConfig.captureEnabled != null) {
                captureEnabled = newConfig.samplingConfig.captureEnabled
            }
        }
    }

    private fun onViewUpdatedHandler(): Boolean {
        submitSnapshot()
        return true
    }

    /**
     * Roots without a phone window are ignored. A window never attached yet waits for its decor
     * view through WindowAttacher. An already attached one has its existing decor view attached at
     * once, if there is one.
     */
    private fun rootViewAdded(root: View) {
        when (val w = root.phoneWindow) {
            is Window -> {
                val attachCount = root.windowAttachCount
                if (attachCount == 0) {
                    val attacher = WindowAttacher(this, w)

                    w.onDecorViewReady(attacher)
                } else {
                    w.peekDecorView()?.let {
                        attachToView(it, w)
                    }
                }
            }

            else -> {
                // nothing to do
            }
        }
    }

    /**
     * Only the decor of a phone window is detached; other roots are ignored.
     */
    private fun rootViewRemoved(root: View) {
        when (val w = root.phoneWindow) {
            is Window -> w.peekDecorView()?.let { detachFromView(it) }
            else -> {
                // nothing to do
            }
        }
    }

    private fun startNetworkListener() {
        unmeteredNetworkListener.startListening()
    }

    private fun stopNetworkListener() {
        // Safe to call before bootstrap has created the monitor, unlike startNetworkListener.
        if (this::unmeteredNetworkListener.isInitialized) {
            unmeteredNetworkListener.stopListening()
        }
    }

    /**
     * Runs on the session dispatcher, so it does not block the sessionId setter that calls it.
     */
    private fun storageCleanup() {
        sessionReplayDispatchers.launch { StorageLimitEnforcer(this@SessionReplay).run() }
    }

    /**
     * Launched in this scope on Dispatchers.Default during construction.
     */
    private fun warmUpReflectionUtils() {
        launch(Dispatchers.Default) { ReflectionLogger(this@SessionReplay).log() }
    }

    /**
     * Skips when opted out or capture is disabled. It does not check isStarted, sampling or the
     * session id, unlike shouldRecord.
     */
    fun flush() {
        if (optOut || !captureEnabled) {
            return
        }
        backgroundProcessor.submit {
            uploadReplayEvents()
        }
    }

    /**
     * Main dispatcher plus the supervisor job; cancelling the job in shutdown ends all children.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        // do nothing
    }

    override fun onActivityResumed(activity: Activity) {
        // do nothing
    }

    override fun onActivityPaused(activity: Activity) {
        // do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        // do nothing
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // do nothing
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // do nothing
    }

    override fun onLowMemory() {
        // do nothing
    }

    /**
     * Reacts only at TRIM_MEMORY_RUNNING_CRITICAL or higher, and only while not already in
     * low-memory mode. When the system confirms low memory, it enters that mode and empties the
     * view cache in the background.
     */
    override fun onTrimMemory(level: Int) {
        // check memory if not in known low memory mode
        if (lowMemoryMode) {
            return
        }

        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            checkMemory()
            // memory is still low
            if (lowMemoryMode) {
                sessionReplayLogger.logInfo(LowMemoryMessage)
                backgroundProcessor.submit {
                    viewCache.cache.evictAll()
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: started, memory, capture enabled, opt-out, session id, then
     * sampling. Each refusal logs its own reason. An opted-out session logs only when its id is
     * valid, so a missing session is not reported twice.
     */
    fun shouldRecord(): Boolean {
        if (!this.isStarted) {
            sessionReplayLogger.log(RecordingStoppedLog(this))
            return false
        }

        if (lowMemoryMode) {
            sessionReplayLogger.log(MemoryLowLog(this))
            return false
        }

        if (!captureEnabled) {
            sessionReplayLogger.log(CaptureDisabledLog(this))
            return false
        }

        if (optOut) {
            if (this.isSessionIdValid()) {
                sessionReplayLogger.log(OptOutConfigLog(this))
            }
            return false
        }

        if (!this.isSessionIdValid()) {
            sessionReplayLogger.logWarning(SessionIdMissingLog)
            return false
        }

        // The decision depends on the sessionId passed to the sampler, so calls for the same
        // session and sampler give the same answer.
        val shouldSample = sampler.shouldSample(this.sessionId)
        if (!shouldSample) {
            sessionReplayLogger.log(SamplingSkipLog(this))
        }
        return shouldSample
    }

    /**
     * Launched with Main.immediate, so from the main thread the start coroutine begins without
     * waiting for a dispatch.
     */
    fun start() {
        launch(Dispatchers.Main.immediate) { StartSessionReplayCoroutine(this@SessionReplay).run() }
    }

    fun stop() {
        launch(Dispatchers.Main.immediate) { stopSessionReplay() }
    }

    /**
     * shouldRecord is checked on the caller's thread. The sessionId is read when the task runs, so
     * a session change in between stores the events under the newer id.
     */
    fun storeEventsForSessionInBackgroundQueue(events: List<MessageData>) {
        if (!shouldRecord()) {
            return
        }
        backgroundProcessor.submit {
            storeEventsForSession(events, sessionId)
        }
    }

    /**
     * Empty when shouldRecord refuses. Otherwise it holds the cached replay id, in the form
     * "deviceId/sessionId".
     */
    fun getSessionReplayProperties(): Map<String, Any> {
        return buildMap<String, Any> {
            if (shouldRecord()) {
                put("[Amplitude] Session Replay ID", sessionReplayId)
            }
        }
    }

    companion object {
        const val Version = "0.20.3"
        const val Library = "session-replay-android"
        const val DEBOUNCER_DELAY_MS = 100L
        const val SR_ROOT = "sr_root"

        /**
         * Each helper replaces any existing tag on the view with its own marker string.
         */
        fun mask(view: View) {
            view.tag = "amp-mask"
        }
        fun unmask(view: View) {
            view.tag = "amp-unmask"
        }
        fun block(view: View) {
            view.tag = "amp-block"
        }
    }
}
