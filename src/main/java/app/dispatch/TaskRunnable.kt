/*
 * Bundles many small background jobs into one Runnable: kind picks a branch in run(), and target
 * is cast to the type that branch expects, so the two must be paired by whoever constructs the
 * task. Most branches make one or two calls on their target. A few carry real logic: loading emoji
 * font metadata and reporting it to a callback, resetting a bandwidth meter after a network type
 * change, draining a serial executor's queue one task per run, and pumping stream data from a
 * source to a sink until a close or error event. Any kind outside 0 to 28 flushes a playback
 * session's events.
 */
package app.dispatch

import activity.DrawReporter
import activity.PendingAction
import analytics.AnalyticsCollector
import analytics.EventCallback
import android.content.Context
import android.media.AudioManager
import android.os.HandlerThread
import android.os.SystemClock
import android.os.Trace
import android.provider.FontsContract
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import audio.AudioFocusTask
import audio.AudioManagers
import bandwidth.BandwidthListener

import concurrency.SerialExecutor
import core.ObjectRef
import dialogs.Dismisser
import emoji.FontMetadataLoader
import errors.Failures
import events.EventAction
import handoff.EventTask

import java.util.Locale

import jobs.JobTask
import loader.InitTask
import media.EventDispatcher
import media.Logger
import media.MediaUtil
import media.NetworkTypeUpdate
import media.ValueRunnable
import messaging.ReplyTask
import metadata.MetadataReader
import observers.ObservationCallback
import playback.PlaybackSession
import prefs.PreferenceQueue
import refresh.Refresher
import render.FrameTracker
import render.RenderState
import scheduling.TaskScheduler
import shared.DataHolder
import shared.EntryKey
import shared.IntentTimeout
import stream.CloseEvent
import stream.ErrorEvent
import stream.PauseEvent
import stream.ResumeEvent
import stream.StreamEvent
import stream.StreamFailure
import stream.StreamPump
import text.CaseUtil
import timer.CountdownTask
import trace.TraceSupport
import typeface.TypefaceFactory
import util.Completer
import util.SupportUtils
import webview.IdentifiedWeakReference
import webview.IndexedTask
import webview.InstanceManager
import webview.InstanceManagerApi
import webview.RemovalCallback

/**
 * Running a task whose target does not match its kind fails with a ClassCastException from the
 * unchecked cast in the chosen branch.
 */
class TaskRunnable : Runnable {
    /**
     * Chooses the branch in run(), and must be paired with a target of the matching type, for
     * example 11 with a SerialExecutor and 28 with a NetworkTypeUpdate.
     */
    val kind: Int
    /**
     * Declared nullable, but every branch casts it to a non-null type, so a null target fails as
     * soon as run() reaches that cast.
     */
    val target: Any?

    constructor(controller: PlaybackController, message: PlayerMessage) {
        kind = 1
        target = message
    }

    /**
     * The third argument is not stored; only kind and target reach run().
     */
    constructor(kind: Int, target: Any?, extra: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Takes the target before the kind, the reverse of the three-argument form; kind 11 uses it to
     * requeue itself.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Fetches the font, builds a typeface and a metadata repo from it, and hands the repo to the
     * loader's callback; any throwable along the way goes to onFailed instead, and cleanUp follows
     * on both paths.
     */
    private fun loadEmojiMetadata() {
        val metadataRepoLoader = target as FontMetadataLoader

        // A callback that is already cleared means no result is awaited, so the fetch is skipped
        // and cleanUp is not called on this early return.
        synchronized(metadataRepoLoader.lock) {
            if (metadataRepoLoader.callback == null) {
                return
            }
        }

        try {
            // The query runs outside the lock, so other code taking the same lock is not held up
            // while fonts are fetched.
            val query = metadataRepoLoader.fetchFonts()
            val resultCode = query.resultCode
            if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(metadataRepoLoader.lock) {}
            }
            // Any result but RESULT_CODE_OK, including RESULT_CODE_FONT_UNAVAILABLE, is reported
            // through the callback's onFailed.
            if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                throw RuntimeException(
                    "fetchFonts result is not OK. (" +
                        resultCode +
                        ")"
                )
            }
            // Trace sections nest here: buildTypeface opens inside and is closed either after
            // success or in the catch below, so each beginSection is matched by one endSection on
            // every path.
            val repo = try {
                // Static reads only; their values are not used.
                TraceSupport.apiLevel
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = metadataRepoLoader.context
                val fonts = arrayOf(query)
                TypefaceFactory.impl
                Trace.beginSection(SupportUtils.traceName("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    TypefaceFactory.impl.createFromFontInfo(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                // A null buffer from query.uri or a null typeface becomes a RuntimeException,
                // which the outer handlers turn into an onFailed call.
                val buffer = SupportUtils.mapFontFile(metadataRepoLoader.context, query.uri)
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }

                val created = try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    // The repo pairs the typeface with metadata parsed from the same buffer; a
                    // parse error closes the create section and is rethrown outward.
                    DataHolder(typeface, MetadataReader.read(buffer))
                } catch (t: Throwable) {
                    TraceSupport.apiLevel
                    Trace.endSection()
                    throw t
                }
                Trace.endSection()
                created
            } catch (t: Throwable) {
                TraceSupport.apiLevel
                Trace.endSection()
                throw t
            }
            Trace.endSection()
            // The callback is read again under the lock; if it has been cleared meanwhile, the
            // result is dropped. An exception from onLoaded lands in the catch below and also
            // reaches onFailed.
            synchronized(metadataRepoLoader.lock) {
                metadataRepoLoader.callback?.onLoaded(repo)
            }
            // On success cleanUp runs after onLoaded, and the return keeps it from running again
            // at the end of the method.
            metadataRepoLoader.cleanUp()
            return
        } catch (t: Throwable) {
            // onFailed runs under the lock and only if the callback is still set.
            synchronized(metadataRepoLoader.lock) {
                metadataRepoLoader.callback?.onFailed(t)
            }
        }
        // Reached only after a failure has been reported.
        metadataRepoLoader.cleanUp()
    }

    /**
     * When a network type change is reported and its listener is still reachable, updates the
     * meter's network type, country and initial bitrate estimate, then restarts its sampling.
     */
    private fun refreshBandwidthMeter() {
        val update = target as NetworkTypeUpdate

        // The listener is held through a reference whose get() can return null; in that case the
        // update is dropped.
        val listener = update.listenerRef.get() as BandwidthListener?
        if (listener == null) {
            return
        }

        val networkType = update.monitor.getNetworkType()
        val meter = listener.meter
        // Static read only; its value is not used.
        DefaultBandwidthMeter.singletonInstance
        // All reads and writes of the meter's fields happen under the meter's own monitor, so this
        // update cannot interleave with other code synchronizing on the same meter.
        synchronized(meter) {
            val currentType = meter.networkType
            // Once a type has been recorded, the meter is only re-evaluated when
            // resetOnNetworkTypeChange is set.
            if (currentType != C.NETWORK_TYPE_UNKNOWN && !meter.resetOnNetworkTypeChange) {
                return
            }
            // An unchanged type is ignored only once country is known; a first call that repeats
            // the type still goes on to fill in country.
            if (currentType == networkType && meter.country != null) {
                return
            }
            // The new type is stored before the offline, unknown and other types return early, so
            // those are recorded but leave the estimates and counters alone.
            meter.networkType = networkType

            if (networkType == C.NETWORK_TYPE_OFFLINE ||
                networkType == C.NETWORK_TYPE_UNKNOWN ||
                networkType == C.NETWORK_TYPE_OTHER
            ) {
                return
            }

            // Country is looked up once per meter: the network's country ISO code from the
            // telephony service, or the default locale's country when that is empty or the service
            // is unavailable, upper-cased either way.
            if (meter.country == null) {
                val context = meter.context
                MediaUtil.deviceInfo
                val telephony = if (context != null) {
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                } else {
                    null
                }
                val networkCountryIso = telephony?.networkCountryIso
                meter.country = if (!TextUtils.isEmpty(networkCountryIso)) {
                    CaseUtil.toUpperCase(networkCountryIso)
                } else {
                    CaseUtil.toUpperCase(Locale.getDefault().country)
                }
            }
            // The estimate is reset to the initial value for the new type before the sample is
            // reported, so that value is what the sample carries.
            meter.bitrateEstimate = meter.getInitialBitrateEstimateForNetworkType(networkType)
            // With sampleStartTimeMs at 1000 and this reading at 4500, an active stream reports
            // 3500 ms, while a streamCount of 0 reports 0.
            val elapsedRealtimeMs = SystemClock.elapsedRealtime()
            // Elapsed time since sampleStartTimeMs is reported only when streamCount is positive,
            // otherwise 0; the counters and the averaging samples are then reset so data from the
            // previous network type does not carry over.
            meter.maybeNotifyBandwidthSample(
                if (meter.streamCount > 0) {
                    (elapsedRealtimeMs - meter.sampleStartTimeMs).toInt()
                } else {
                    0
                },
                meter.sampleBytesTransferred,
                meter.bitrateEstimate
            )
            // A new sample window starts at this reading, with transferred bytes and the running
            // totals zeroed.
            meter.sampleStartTimeMs = elapsedRealtimeMs
            meter.sampleBytesTransferred = 0L
            meter.totalBytesTransferred = 0L
            meter.totalElapsedTimeMs = 0L
            val slidingPercentile = meter.slidingPercentile
            slidingPercentile.samples.clear()
            slidingPercentile.sortOrder = -1
            slidingPercentile.nextIndex = 0
            slidingPercentile.totalWeight = 0
        }
    }

    /**
     * Dispatches on kind; a return inside a branch leaves run() entirely, which is how the early
     * exits in kinds 6, 9, 16 and 25 end the task.
     */
    override fun run() {
        when (kind) {
            0 ->
                {
                    // Kind 0 asks the system for a fresh audio session id, stores it on the
                    // session, then forwards it through the session's handler.
                    val playerInstance = target as PlayerHost
                    val audioSession = playerInstance.audioSession
                    val context = playerInstance.context
                    MediaUtil.deviceInfo
                    val generatedId = AudioManagers.get(context).generateAudioSessionId()
                    // An AudioManager.ERROR from generateAudioSessionId is stored as
                    // C.AUDIO_SESSION_ID_UNSET.
                    val sessionId =
                        if (generatedId == AudioManager.ERROR) C.AUDIO_SESSION_ID_UNSET else generatedId
                    audioSession.sessionId = sessionId
                    val update = ValueRunnable(audioSession, sessionId, 0)
                    val wrapper = audioSession.handlerWrapper
                    // Posting is skipped once the handler's looper thread has ended, so the stored
                    // sessionId is then not forwarded.
                    if (wrapper.handler.looper.thread.isAlive) {
                        wrapper.post(update)
                    }
                }
            1 ->
                {
                    // Kind 1 delivers a player message straight to its target on this thread;
                    // markAsProcessed(true) sits in finally so the message is marked even when
                    // handleMessage throws.
                    val message = target as PlayerMessage
                    try {
                        synchronized(message) {}
                        try {
                            message.target.handleMessage(message.type, message.payload)
                        } finally {
                            message.markAsProcessed(true)
                        }
                    } catch (t: PlaybackFailure) {
                        Logger.error(
                            "ExoPlayerImplInternal",
                            "Unexpected error delivering message on external thread.",
                            t
                        )
                        Failures.propagate(t)
                    }
                }
            2 ->
                {
                    val owner = target as androidx.lifecycle.ProcessLifecycleOwner
                    val registry = owner.registry

                    // ON_STOP can only follow once pauseSent has been set by the ON_PAUSE step, in
                    // this run or an earlier one.
                    if (owner.resumedCounter == 0) {
                        owner.pauseSent = true
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                    }
                    // With resumedCounter 0 and startedCounter 1, only ON_PAUSE goes out; a later
                    // run with startedCounter 0 then sends ON_STOP because pauseSent is still set.
                    if (owner.startedCounter == 0 && owner.pauseSent) {
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                        owner.stopSent = true
                    }
                }
            3 ->
                {
                    // Kind 3 sends event 1028 stamped with the current event time, then releases
                    // the listeners, so the release follows that event.
                    val collector = target as AnalyticsCollector
                    val eventTime = collector.currentEventTime()
                    collector.sendEvent(
                        eventTime,
                        1028,
                        EventCallback(eventTime, 1)
                    )
                    collector.listeners.release()
                }
            4 ->
                {
                    val dispatcher = target as EventDispatcher
                    // Kind 4 hands one event action to the dispatcher.
                    dispatcher.send(-1, EventAction(14))
                }
            5 ->
                {
                    val tracker = target as FrameTracker
                    // Kind 5 flags a pending reset on the render state once elapsed reaches 300000
                    // and restarts the count; for example, 299999 leaves both untouched, while
                    // 300000 sets resetPending and zeroes elapsed.
                    if (tracker.elapsed >= 300000L) {
                        val callback = tracker.callback
                        val state = callback.value as RenderState
                        state.resetPending = true
                        tracker.elapsed = 0L
                    }
                }
            6 ->
                {
                    // Kind 6 drains the queue of cleared weak references, drops each matching id
                    // from both instance maps, sends the id over the api's messenger, then posts
                    // releaseTask again after releaseInterval.
                    val manager = target as InstanceManager

                    // Returning here skips the postDelayed at the end, so a released manager gets
                    // no further run from this one.
                    if (manager.released) {
                        return
                    }

                    while (true) {
                        // poll() returns null once the queue is empty, which ends the loop.
                        val weakInstance = manager.referenceQueue.poll() as IdentifiedWeakReference? ?: break
                        val instanceId = manager.weakReferencesToIds.remove(weakInstance)
                        // A reference with no recorded id is discarded without sending a message.
                        if (instanceId != null) {
                            manager.strongInstances.remove(instanceId)
                            manager.weakInstances.remove(instanceId)

                            val api = manager.api.value as InstanceManagerApi
                            val removal = RemovalCallback(instanceId)
                            DataHolder(
                                api.messenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                InstanceManagerApi.codec.get(),
                                null
                            ).send(
                                listOf(instanceId),
                                CallbackAdapter(removal, 12)
                            )
                        }
                    }

                    // schedule the next run
                    manager.handler.postDelayed(manager.releaseTask, manager.releaseInterval)
                }
            7 ->
                {
                    // Kind 7 runs the pending runnable at most once, clearing the field afterwards
                    // so a later run does nothing; if the runnable throws, the field stays set.
                    val action = target as PendingAction
                    val pending = action.runnable
                    if (pending != null) {
                        pending.run()
                        action.runnable = null
                    }
                }
            8 ->
                {
                    val reporter = target as DrawReporter
                    DrawReporter.report(reporter)
                }
            9 ->
                {
                    // Kind 9 expects a map entry keyed by an EntryKey, and sync is started only
                    // while that key's settings report enabled.
                    val settings =
                        ((target as Map.Entry<*, *>).key as EntryKey).settings
                    if (!settings.isEnabled()) {
                        return
                    }
                    settings.messaging.startSyncIfNecessary()
                }
            10 ->
                {
                    val surfaceCreationEffect = target as ObjectRef
                    surfaceCreationEffect.execute()
                }
            11 ->
                {
                    // Kind 11 runs at most one queued task per execution and keeps the queue
                    // moving by submitting a fresh kind 11 task while work remains.
                    val serialExecutor = target as SerialExecutor

                    val executor = serialExecutor.executor
                    val workQueue = serialExecutor.queue
                    val running = serialExecutor.running

                    // Only one drain step runs at a time; a run that loses the compareAndSet does
                    // nothing and relies on the current holder to resubmit when it finishes.
                    if (running.compareAndSet(false, true)) {
                        try {
                            val currentTask = workQueue.poll()
                            currentTask?.run()
                        } finally {
                            // running is cleared before the emptiness check, so a task queued
                            // while the flag was held is still picked up; with three queued tasks
                            // this gives three executions one after another, and an exception from
                            // a task still clears the flag and resubmits before it propagates.
                            running.set(false)
                            if (!workQueue.isEmpty()) {
                                executor.execute(TaskRunnable(serialExecutor, 11))
                            }
                        }
                    }
                }
            12 ->
                {
                    loadEmojiMetadata()
                }
            13 ->
                {
                    (target as ReplyTask)
                        .deliver()
                }
            14 ->
                {
                    val platformPlugin =
                        target as io.flutter.plugin.platform.PlatformPlugin
                    platformPlugin.systemChromeChanged(false)
                }
            15 ->
                {
                    val updateTextureTask =
                        target as io.flutter.plugins.videoplayer.UpdateTextureTask
                    // updateTexture() runs once per time requested is set and only while done is
                    // false; done is set first, so later runs skip it.
                    if (!updateTextureTask.done) {
                        if (updateTextureTask.requested) {
                            updateTextureTask.requested = false
                            updateTextureTask.done = true
                            updateTextureTask.updateTexture()
                        }
                    }
                }
            16 ->
                {
                    // Kind 16 counts down one tick under the task's lock and ignores a cancelled
                    // task.
                    val countDownTask = target as CountdownTask
                    val countdownTaskLock = countDownTask.lock
                    synchronized(countdownTaskLock) {
                        if (countDownTask.cancelled) {
                            return
                        }
                        countDownTask.remaining -= 1L
                        val remaining = countDownTask.remaining
                        // Reaching exactly zero calls finish(), while going below zero records an
                        // IllegalStateException in error; for example, remaining 1 becomes 0 and
                        // finishes, and a further run, if not cancelled, takes it to -1 and sets
                        // the error.
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                synchronized(countDownTask.lock) {
                                    countDownTask.error = IllegalStateException()
                                }
                            } else {
                                countDownTask.finish()
                            }
                        }
                    }
                }
            17 ->
                {
                    val initTask = target as InitTask
                    val loaderState = initTask.owner
                    val flutterJNI = loaderState.flutterJni
                    // Kind 17 asks the loader state's JNI handle to prefetch the default font
                    // manager.
                    flutterJNI.prefetchDefaultFontManager()
                }
            18 ->
                {
                    (target as Completer)
                        .complete(null)
                }
            19 ->
                {
                    val thread = target as HandlerThread
                    // Kind 19 stops the handler thread's looper.
                    thread.quit()
                }
            20 ->
                {
                    val observationRunnable = target as ObservationCallback
                    observationRunnable.invoke()
                }
            21 ->
                {
                    val refresher = target as Refresher
                    refresher.refresh()
                }
            22 ->
                {
                    val dismissTask =
                        target as Dismisser
                    dismissTask.dismiss()
                }
            23 ->
                {
                    val holder = target as DataHolder
                    // Kind 23 does no work itself and only schedules a JobTask wrapping the same
                    // holder on the holder's scheduler.
                    val scheduler = holder.scheduler as TaskScheduler
                    scheduler.schedule(JobTask(holder, 1))
                }
            24 ->
                {
                    val audioFocusTask = target as AudioFocusTask

                    // Kind 24 reports a becoming-noisy change with false to the player, but only
                    // while the state is active; otherwise the event is ignored.
                    if (audioFocusTask.state.active) {
                        audioFocusTask.owner.player.update(
                            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,
                            false
                        )
                    }
                }
            25 ->
                {
                    // Kind 25 holds the calling thread until the pump ends, and checkNotNull
                    // throws before any message is read unless both source and sink are set.
                    val pump = target as StreamPump

                    val source = checkNotNull(pump.source)
                    val sink = checkNotNull(pump.sink)

                    // While paused, block on the inbox; otherwise keep moving data from source to sink.
                    var paused = false
                    lateinit var err: Throwable

                    while (true) {
                        val inbox = pump.inbox
                        // take() blocks only while paused; while running, poll() returns null at
                        // once and the loop goes straight on to reading data.
                        val message = if (paused) {
                            inbox.take()
                        } else {
                            inbox.poll()
                        }

                        if (message != null) {
                            // Pause and resume are compared with their singleton instances; any
                            // other event must be a close or an error, or UnexpectedEventException
                            // is thrown.
                            if (message == PauseEvent.INSTANCE) {
                                paused = true
                            } else if (message != ResumeEvent.INSTANCE) {
                                if (message is CloseEvent) {
                                    // A close that arrives while the pump is healthy is handed on
                                    // through an EventTask and ends run() without the error
                                    // handling below.
                                    pump.post(
                                        EventTask(
                                            5,
                                            pump,
                                            message
                                        )
                                    )
                                    return
                                }
                                if (message !is ErrorEvent) {
                                    throw UnexpectedEventException()
                                }
                                err = message.error
                                break
                            } else {
                                paused = false
                            }
                        }

                        if (paused) {
                            continue
                        }

                        try {
                            val data = source.read()

                            // An empty read writes nothing, and the loop starts over.
                            if (data.isEmpty()) {
                                continue
                            }
                            sink.write(data)
                            continue
                        } catch (e: Exception) {
                            // A read or write failure becomes the error that ends the pump, the
                            // same as an ErrorEvent would.
                            err = e
                        }
                        break
                    }

                    // Reached only once err is set, by an ErrorEvent or a failed read or write,
                    // and onClose learns of the failure before the close event is awaited.
                    pump.post(IndexedTask(6))
                    pump.onClose.invoke(pump, StreamFailure(err))

                    // Discard everything until the close event arrives.
                    var event: StreamEvent
                    // Every event is discarded until a CloseEvent arrives, whose token and reply
                    // then go to finish with the recorded error.
                    do {
                        event = pump.inbox.take()
                    } while (event !is CloseEvent)
                    pump.finish(event.token, err, event.reply)
                }
            26 ->
                {
                    // Kind 26 writes the whole item list as one string, each item followed by the
                    // separator, and commits synchronously while holding the list's lock so the
                    // items cannot change mid-write; for example, items a and b with separator
                    // comma are stored as a,b, with the trailing comma.
                    val queue = target as PreferenceQueue
                    synchronized(queue.items) {
                        val editor = queue.preferences.edit()
                        val key = queue.key
                        val builder = StringBuilder()
                        for (item in queue.items) {
                            builder.append(item)
                            builder.append(queue.separator)
                        }
                        editor.putString(key, builder.toString()).commit()
                    }
                }
            27 ->
                {
                    // Kind 27 runs when processing an intent took too long: it logs a warning with
                    // the intent's action and completes the pending result with null, and
                    // trySetResult leaves an already-set result unchanged.
                    val timeout =
                        target as IntentTimeout
                    Log.w(
                        "FirebaseMessaging",
                        "Service took too long to process intent: " +
                            timeout.intent.action +
                            " finishing."
                    )
                    timeout.result.trySetResult(null)
                }
            28 ->
                {
                    refreshBandwidthMeter()
                }
            else ->
                {
                    (target as PlaybackSession).events
                        .flush()
                }
        }
    }
}
