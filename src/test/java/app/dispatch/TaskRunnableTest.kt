/*
 * Checks each kind of TaskRunnable under Robolectric, one test per kind or small group. Each test
 * builds the target that kind casts to, runs it and asserts the side effects it leaves. Most tasks
 * run inline on the test thread. Some tests step the main looper by hand, start a worker thread or
 * register Flutter messenger handlers, so the order of puts, runs and idle calls in them matters.
 * The numbers in test names are the kinds passed to run.
 */
package app.dispatch

import activity.DrawReporter
import activity.PendingAction

import analytics.AnalyticsCollector

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.telephony.TelephonyManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import audio.AudioFocusTask

import bandwidth.BandwidthListener

import com.google.firebase.messaging.FirebaseMessaging

import concurrency.SerialExecutor

import core.ObjectRef

import dialogs.Dismisser

import emoji.FontMetadataLoader

import events.EventAction

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformPlugin
import io.flutter.plugins.videoplayer.UpdateTextureTask

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PipedInputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

import loader.InitTask

import media.EventDispatcher
import media.HandlerWrapper
import media.NetworkTypeUpdate

import messaging.ReplyTask

import observers.ObservationCallback

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo

import playback.PlaybackSession

import plugins.LoaderState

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

import timer.CountdownTask

import util.Completer

import webview.IdentifiedWeakReference
import webview.InstanceManager
import webview.InstanceManagerApi

/**
 * Robolectric gives Looper, Handler, SharedPreferences, dialogs and ShadowLog working versions on
 * the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds and runs the task on the calling thread, so anything it throws reaches the test.
     */
    private fun run(target: Any?, kind: Int) = TaskRunnable(target, kind).run()

    @Test
    fun kind0StoresTheSessionIdAndPostsItToThePlayersThread() {
        val heard = ArrayList<Int>()
        val session = PlayerHost.AudioSession(HandlerWrapper(Handler(Looper.getMainLooper()))) { heard.add(it) }
        run(PlayerHost(context, session), 0)
        // Nothing is heard yet: the id reaches the listener only through a post to the session's
        // handler.
        assertTrue(heard.isEmpty())
        // Running the main looper's pending work delivers that post.
        shadowOf(Looper.getMainLooper()).idle()
        // The listener hears the same id that the session now stores.
        assertEquals(listOf(session.sessionId), heard)

        val ended = HandlerThread("ended").apply { start() }
        val late = PlayerHost.AudioSession(HandlerWrapper(Handler(ended.looper))) { heard.add(it) }
        // After quit and join, posts to this thread's handler are refused.
        ended.quit()
        ended.join()
        // The refused post is expected to end quietly: no exception and no listener call, so heard
        // keeps its single entry.
        run(PlayerHost(context, late), 0)
        assertEquals(1, heard.size)
    }

    @Test
    fun kind1DeliversTheMessageAndMarksItProcessedEvenWhenItFails() {
        val got = ArrayList<Any?>()
        val message = PlayerMessage({ type, payload -> got.add(type); got.add(payload) }, 7, "p")
        // This TaskRunnable is built from the controller and the message rather than a kind; the
        // target must get type 7, then payload "p".
        TaskRunnable(PlaybackController(), message).run()
        assertEquals(listOf(7, "p"), got)
        assertTrue(message.isProcessed)

        val failure = PlaybackFailure("bad")
        val failing = PlayerMessage({ _, _ -> throw failure }, 1, null)
        try {
            // A failing target surfaces as a RuntimeException whose cause is the very
            // PlaybackFailure thrown.
            run(failing, 1)
            fail()
        } catch (e: RuntimeException) {
            assertSame(failure, e.cause)
        }
        // The message is still marked processed, so anything waiting on its monitor is woken even
        // after a failure.
        assertTrue(failing.isProcessed)
    }

    @Test
    fun kind2SendsPauseThenStopOnlyOncePauseWasSent() {
        // Both flags start false, so neither event counts as sent yet.
        val owner = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false }
        owner.resumedCounter = 1
        // While one resume is counted, the task dispatches nothing.
        run(owner, 2)
        assertTrue(owner.registry.events.isEmpty())
        owner.resumedCounter = 0
        run(owner, 2)
        // With the counter at zero, pause is dispatched before stop, and both flags are set.
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), owner.registry.events)
        assertTrue(owner.pauseSent && owner.stopSent)
    }

    @Test
    fun kind3TellsListenersOfTheReleaseThenReleasesThem() {
        val heard = ArrayList<Long>()
        val collector = AnalyticsCollector()
        collector.listeners.add(AnalyticsCollector.Listener { heard.add(it) })
        run(collector, 3)
        // The release event reaches the one listener once and is flushed under flag 1028.
        assertEquals(1, heard.size)
        assertTrue(1028 in collector.listeners.flags)
        run(collector, 3)
        // The first run releases the dispatcher, so a second run reaches no listener.
        assertEquals(1, heard.size)
    }

    @Test
    fun kind4AndTheDefaultKindHandEvent14ToListeners() {
        val heard = ArrayList<Int>()
        val dispatcher = EventDispatcher().apply { add(EventAction.Listener { heard.add(it) }) }
        run(dispatcher, 4)
        assertEquals(listOf(14), heard)

        val session = PlaybackSession()
        session.events.add(EventAction.Listener { heard.add(it) })
        // queue only stores the event; with flag -1, nothing goes into flags and nobody hears it
        // before a flush.
        session.events.queue(-1, EventAction(14))
        assertEquals(1, heard.size)
        // Kind 29 matches no specific case, and the default branch flushes the session's queued
        // event to its listener.
        run(session, 29)
        assertEquals(listOf(14, 14), heard)
    }

    @Test
    fun kind5ResetsElapsedOnlyAtTheThreshold() {
        val state = RenderState()
        val tracker = FrameTracker(ObjectRef(state)).apply { elapsed = 299_999L }
        // At 299 999 the threshold is not reached, so the state is left alone.
        run(tracker, 5)
        assertFalse(state.resetPending)
        tracker.elapsed = 300_000L
        // At exactly 300 000, resetPending is set through the ObjectRef and elapsed drops to 0.
        run(tracker, 5)
        assertTrue(state.resetPending)
        assertEquals(0L, tracker.elapsed)
    }

    @Test
    fun kind6DropsCollectedInstancesAndTellsDart() {
        val engine = FlutterEngine()
        val codec = InstanceManagerApi.codec.get()
        val told = ArrayList<Any?>()
        // Records each decoded removeStrongReference message and replies with a list longer than
        // one element, which counts as a failure reply, so the error log can be checked at the
        // end.
        engine.dartExecutor.binaryMessenger.setHandler("dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference") {
            told.add(codec.decode(it as ByteArray))
            codec.encode(listOf("error", "not removed", null))
        }
        val manager = InstanceManager(ObjectRef(InstanceManagerApi(engine.dartExecutor.binaryMessenger)), Handler(Looper.getMainLooper()), 1000L)
        // The constructor posted releaseTask with a delay; removing it lets the test run the task
        // by hand and see whether it posts itself again.
        manager.handler.removeCallbacks(manager.releaseTask)
        val instance = Any()
        val reference = IdentifiedWeakReference(instance, manager.referenceQueue)
        manager.weakReferencesToIds[reference] = 5L
        manager.weakInstances[5L] = reference
        manager.strongInstances[5L] = instance
        // Enqueuing by hand puts the reference on the queue as if collected, while instance is
        // still held strongly.
        reference.enqueue()
        manager.released = true
        // Once released, the task drops nothing and does not reschedule itself.
        run(manager, 6)
        assertEquals(1, manager.strongInstances.size)
        assertFalse(manager.handler.hasCallbacks(manager.releaseTask))

        manager.released = false
        run(manager, 6)
        // Id 5 leaves all three maps in one pass.
        assertTrue(manager.weakReferencesToIds.isEmpty() && manager.weakInstances.isEmpty() && manager.strongInstances.isEmpty())
        // Dart is told once, with the argument list [5].
        assertEquals(listOf(listOf(5L)), told)
        // While not released, the task posts itself again for the next interval.
        assertTrue(manager.handler.hasCallbacks(manager.releaseTask))
        // The failure reply is logged with the id it was about.
        assertTrue(ShadowLog.getLogsForTag("InstanceManager").any { it.msg.endsWith("identifier: 5") })
    }

    @Test
    fun kind7RunsThePendingRunnableThenClearsIt() {
        var ran = 0
        val action = PendingAction().apply { runnable = Runnable { ran++ } }
        run(action, 7)
        assertEquals(1, ran)
        // The runnable is cleared only after it returns.
        assertNull(action.runnable)

        action.runnable = Runnable { throw IllegalStateException() }
        runCatching { run(action, 7) }
        // A runnable that throws is left pending, because the clearing step is never reached.
        assertNotNull(action.runnable)
    }

    @Test
    fun kind8ReportsFullyDrawnOnceAndNotWhileHeldBack() {
        var reports = 0
        val reporter = DrawReporter { reports++ }.apply { reporterCount = 1 }
        // A reporter still holding the report back blocks it entirely.
        run(reporter, 8)
        assertEquals(0, reports)
        reporter.reporterCount = 0
        run(reporter, 8)
        run(reporter, 8)
        // The first free run reports and sets reported, so the second adds nothing.
        assertEquals(1, reports)
    }

    @Test
    fun kind9StartsTheSyncOnlyWhileAutoInitIsEnabled() {
        val messaging = FirebaseMessaging()
        val settings = EntryKey.Settings(messaging, false)
        // The target is a Map.Entry whose key carries the settings; with autoInit false, no sync
        // starts.
        run(mapOf(EntryKey(settings) to 1).entries.first(), 9)
        assertFalse(messaging.syncStarted)
        settings.autoInit = true
        // settings is shared, so flipping autoInit changes the outcome for a fresh entry.
        run(mapOf(EntryKey(settings) to 1).entries.first(), 9)
        assertTrue(messaging.syncStarted)
    }

    @Test
    fun kinds10And20To22RunWhatTheyHold() {
        val ran = ArrayList<Int>()
        run(ObjectRef(Runnable { ran.add(10) }), 10)
        run(ObservationCallback { ran.add(20) }, 20)
        run(Refresher { ran.add(21) }, 21)
        // Each kind runs what its holder wraps, in the order the tasks were run.
        assertEquals(listOf(10, 20, 21), ran)

        // setup() takes the activity through start-up so the dialog has a window to show in.
        val dialog = Dialog(Robolectric.buildActivity(Activity::class.java).setup().get()).apply { show() }
        run(Dismisser(dialog), 22)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun kind11RunsOneQueuedTaskARunAndResubmitsWhileWorkRemains() {
        val submitted = ArrayList<Runnable>()
        val ran = ArrayList<String>()
        // The executor only records submissions, so the test decides when each kind-11 task runs.
        val serial = SerialExecutor { submitted.add(it) }
        serial.execute { ran.add("a") }
        serial.execute { throw IllegalStateException() }
        serial.execute { ran.add("c") }
        // Three executes submitted three tasks; running the first takes only "a" off the queue.
        submitted[0].run()
        assertEquals(listOf("a"), ran)
        // With two commands still queued, that run submitted a fourth task.
        assertEquals(4, submitted.size)

        serial.running.set(true)
        // While running is set, another run submits nothing, which keeps two drains from
        // overlapping.
        run(serial, 11)
        assertEquals(4, submitted.size)
        serial.running.set(false)

        // The fourth task hits the throwing command; its exception escapes, but running is cleared
        // again.
        runCatching { submitted[3].run() }
        assertFalse(serial.running.get())
        // A fifth task was already submitted for the remaining "c", so the queue does not stall
        // after the failure.
        submitted[4].run()
        assertEquals(listOf("a", "c"), ran)
    }

    /**
     * Writes a minimal 60-byte font: one table record named table, whose single map is tagged
     * entry, so the reader can find or miss either tag.
     */
    private fun font(table: String, entry: String): File {
        val data = ByteBuffer.allocate(60)
        // Offset table: version, one table, then the three search fields, 12 bytes in all.
        data.putInt(0x00010000).putShort(1).putShort(16).putShort(0).putShort(0)
        // The table record: checksum 0, the table at byte 28, 32 bytes long.
        data.put(table.toByteArray()).putInt(0).putInt(28).putInt(32)
        // Meta table at 28: version 1, flags, reserved, one map, then the map itself. Its data
        // sits 28 bytes past the table start, at 28 + 28 = 56, and is 4 bytes long.
        data.putInt(1).putInt(0).putInt(0).putInt(1).put(entry.toByteArray()).putInt(28).putInt(4)
        // The four data bytes at 56 fill the buffer to exactly 60.
        data.put("abcd".toByteArray())
        return File.createTempFile("emoji", ".ttf").apply { writeBytes(data.array()) }
    }

    /**
     * Runs kind 12 on a loader for file and gathers what its callback reports: a DataHolder on
     * success or the Throwable on failure.
     */
    private fun load(file: File): Pair<FontMetadataLoader, ArrayList<Any>> {
        val heard = ArrayList<Any>()
        val loader = FontMetadataLoader(context, file)
        loader.callback = object : FontMetadataLoader.Callback() {
            override fun onLoaded(repo: DataHolder) {
                heard.add(repo)
            }

            override fun onFailed(t: Throwable) {
                heard.add(t)
            }
        }
        run(loader, 12)
        return loader to heard
    }

    @Test
    fun kind12LoadsTheFontAndItsEmojiMetadata() {
        // The record is found, its map points at 56, and the metadata slice is the 4 bytes "abcd".
        val (loader, heard) = load(font("meta", "Emji"))
        val repo = heard.single() as DataHolder
        assertNotNull(repo.typeface)
        val metadata = ByteArray(4).also { repo.metadata!!.get(it) }
        assertArrayEquals("abcd".toByteArray(), metadata)
        // The loader lets go of its callback after reporting.
        assertNull(loader.callback)

        // A file that does not exist is reported as a RuntimeException, not an IOException.
        assertTrue(load(File(context.cacheDir, "missing.ttf")).second.single() is RuntimeException)
        // The table is found, but no map carries the Emji tag, so reading fails.
        assertTrue(load(font("meta", "Xmji")).second.single() is IOException)
        // No table record carries the meta tag, so reading fails earlier.
        assertTrue(load(font("name", "Emji")).second.single() is IOException)
    }

    @Test
    fun kinds13And23DeliverTheirReplyAndTask() {
        val replies = ArrayList<Any?>()
        run(ReplyTask({ replies.add(it) }, "reply"), 13)
        assertEquals(listOf<Any?>("reply"), replies)

        val queued = ArrayList<Runnable>()
        val holder = DataHolder(TaskScheduler { queued.add(it) }, Runnable { replies.add("task") })
        // Kind 23 hands the holder's task to its scheduler rather than running it.
        run(holder, 23)
        // The task runs only when the scheduled runnable does, after the earlier reply.
        queued.single().run()
        assertEquals(listOf<Any?>("reply", "task"), replies)
    }

    @Test
    fun kind14TellsDartThatTheSystemChromeChanged() {
        val engine = FlutterEngine()
        val calls = ArrayList<MethodCall>()
        engine.dartExecutor.binaryMessenger.setHandler("flutter/platform") { calls.add(it as MethodCall) }
        run(PlatformPlugin(engine.dartExecutor.binaryMessenger), 14)
        assertEquals("SystemChrome.systemUIChange", calls.single().method)
        // Dart receives exactly one systemUIChange call, with a single false argument.
        assertEquals(listOf(false), calls.single().arguments)
    }

    @Test
    fun kind15UpdatesTheTextureOncePerRequestUntilDone() {
        var updates = 0
        val task = UpdateTextureTask { updates++ }
        run(task, 15)
        task.requested = true
        run(task, 15)
        task.requested = true
        run(task, 15)
        // An unrequested run does nothing and the first requested run updates. After that the task
        // is done, so the later request is ignored and updates stays 1.
        assertEquals(1, updates)
    }

    @Test
    fun kind16CountsDownToFinishAndRecordsAnOverrun() {
        val countdown = CountdownTask(2L)
        run(countdown, 16)
        // From 2, the first run only counts down.
        assertFalse(countdown.done)
        run(countdown, 16)
        // The second run reaches zero and marks the task done.
        assertTrue(countdown.done)
        run(countdown, 16)
        // A run past the end records an IllegalStateException instead of throwing it.
        assertTrue(countdown.error is IllegalStateException)
        countdown.cancelled = true
        run(countdown, 16)
        // Once cancelled, remaining reads -1.
        assertEquals(-1L, countdown.remaining)
    }

    @Test
    fun kinds17To19PrefetchCompleteAndQuit() {
        val jni = FlutterJNI()
        run(InitTask(LoaderState(jni)), 17)
        // Kind 17 has the loader's FlutterJNI prefetch the default font manager.
        assertTrue(jni.defaultFontManagerPrefetched)

        val completer = Completer()
        run(completer, 18)
        assertTrue(completer.isDone)

        val thread = HandlerThread("quits").apply { start() }
        // Kind 19 makes the thread quit, so join returns well before its timeout.
        run(thread, 19)
        thread.join(5_000L)
        assertFalse(thread.isAlive)
    }

    @Test
    fun kind24PausesThePlayerOnlyWhileTheReceiverIsActive() {
        val player = PlayerHost(context, PlayerHost.AudioSession(HandlerWrapper(Handler(Looper.getMainLooper()))) {})
        val state = AudioFocusTask.State()
        run(AudioFocusTask(state, AudioFocusTask.Owner(player)), 24)
        // While the receiver is inactive, playWhenReady stays true.
        assertTrue(player.playWhenReady)
        state.active = true
        run(AudioFocusTask(state, AudioFocusTask.Owner(player)), 24)
        assertFalse(player.playWhenReady)
        // Pausing records change reason 3.
        assertEquals(3, player.playWhenReadyChangeReason)
    }

    private val closes = ArrayList<Pair<Any?, Throwable?>>()
    private val failures = ArrayList<StreamFailure>()

    /**
     * Builds a pump whose executor runs tasks inline. On failure, onClose records the
     * StreamFailure, then queues a resume and a close with token "after". A failed pump still gets
     * a close, and that close is answered with the stored error.
     */
    private fun pump(input: java.io.InputStream, sink: ByteArrayOutputStream) =
        StreamPump(StreamPump.Source(input), StreamPump.Sink(sink), Executor { it.run() }) { pump, failure ->
            failures.add(failure)
            pump.inbox.put(ResumeEvent.INSTANCE)
            pump.inbox.put(CloseEvent("after") { token, error -> closes.add(token to error) })
        }

    @Test
    fun kind25CopiesUntilPausedAndFinishesOnClose() {
        val sink = ByteArrayOutputStream()
        val pump = pump("hello".byteInputStream(), sink)
        // Queued before the run starts, so the pump pauses before copying a byte.
        pump.inbox.put(PauseEvent.INSTANCE)
        // The pump blocks on its inbox, so it runs on its own thread while the test feeds it
        // events.
        val worker = Thread { run(pump, 25) }.apply { start() }
        Thread.sleep(200L)
        assertEquals(0, sink.size())
        pump.inbox.put(ResumeEvent.INSTANCE)
        // Waits until all five bytes are copied, so the close cannot cut the copy short.
        while (sink.size() < 5) Thread.sleep(10L)
        pump.inbox.put(CloseEvent("token") { token, error -> closes.add(token to error) })
        worker.join(5_000L)
        assertEquals("hello", sink.toString())
        // A plain close is answered with its own token and no error, and onClose is never called.
        assertEquals(listOf("token" to null), closes)
        assertTrue(failures.isEmpty())
    }

    @Test
    fun kind25FailsOnAnErrorOrAFailedReadAndFinishesWithTheError() {
        val error = IOException("gone")
        val pump = pump("x".byteInputStream(), ByteArrayOutputStream())
        pump.inbox.put(ErrorEvent(error))
        run(pump, 25)
        assertSame(error, failures.single().error)
        // An error event fails the pump: onClose gets a StreamFailure wrapping that same error,
        // and the queued close is answered with it.
        assertEquals(listOf<Pair<Any?, Throwable?>>("after" to error), closes)

        // An unconnected PipedInputStream throws IOException on read, so a failed read takes the
        // same failure path.
        run(pump(PipedInputStream(), ByteArrayOutputStream()), 25)
        assertTrue(closes[1].second is IOException)

        // A plain StreamEvent is none of the known kinds; it escapes as UnexpectedEventException
        // rather than going through onClose.
        val unknown = pump("x".byteInputStream(), ByteArrayOutputStream()).apply { inbox.put(StreamEvent()) }
        try {
            run(unknown, 25)
            fail()
        } catch (expected: UnexpectedEventException) {
        }
    }

    @Test
    fun kind26StoresEachItemFollowedByTheSeparator() {
        val preferences = context.getSharedPreferences("queue", Context.MODE_PRIVATE)
        val queue = PreferenceQueue(preferences, "topics", ",")
        run(queue, 26)
        // An empty queue stores an empty string, not null.
        assertEquals("", preferences.getString("topics", null))
        queue.items.addAll(listOf("a", "b"))
        run(queue, 26)
        // Every item is followed by the separator, the last included, so "a" and "b" give "a,b,".
        assertEquals("a,b,", preferences.getString("topics", null))
    }

    @Test
    fun kind27LogsTheTimeoutAndCompletesTheResult() {
        val timeout = IntentTimeout(Intent("com.example.SYNC"))
        run(timeout, 27)
        assertTrue(timeout.result.isDone)
        // The timeout is logged once under FirebaseMessaging, naming the intent's action, and the
        // result is completed.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").single().msg.contains("com.example.SYNC"))
    }

    @Test
    fun kind28ReevaluatesTheMeterOnANewNetworkType() {
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        val meter = DefaultBandwidthMeter(context).apply {
            // Leftover state: 5 bytes in the current sample, 6 ms and 7 bytes in the totals, and
            // one percentile sample. A type change must clear all of it.
            sampleBytesTransferred = 5L; totalElapsedTimeMs = 6L; totalBytesTransferred = 7L
            slidingPercentile.samples.add(1L); slidingPercentile.nextIndex = 1
        }
        val samples = ArrayList<Long>()
        // Hears each sample's byte count followed by the bitrate estimate.
        meter.listeners.add(DefaultBandwidthMeter.SampleListener { _, bytes, bitrate -> samples.add(bytes); samples.add(bitrate) })
        val listener = BandwidthListener(meter)
        val update = NetworkTypeUpdate(listener, NetworkTypeUpdate.Monitor(context))

        connectivity.setActiveNetworkInfo(null)
        // With no active network the type becomes offline, and the country stays null.
        run(update, 28)
        assertEquals(C.NETWORK_TYPE_OFFLINE, meter.networkType)
        assertNull(meter.country)

        telephony.setNetworkCountryIso("de")
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        run(update, 28)
        assertEquals(C.NETWORK_TYPE_WIFI, meter.networkType)
        // The telephony country ISO comes back upper-cased.
        assertEquals("DE", meter.country)
        assertEquals(6_000_000L, meter.getBitrateEstimate())
        // The Wi-Fi estimate is 6 000 000, and listeners hear it with the 5 pending sample bytes.
        assertEquals(listOf(5L, 6_000_000L), samples)
        assertEquals(listOf(0L, 0L, 0L), listOf(meter.sampleBytesTransferred, meter.totalElapsedTimeMs, meter.totalBytesTransferred))
        // Counters and percentile samples all start over from empty.
        assertTrue(meter.slidingPercentile.samples.isEmpty() && meter.slidingPercentile.nextIndex == 0)

        meter.resetOnNetworkTypeChange = false
        connectivity.setActiveNetworkInfo(null)
        run(update, 28)
        // With resets off, the move to offline leaves the type at Wi-Fi.
        assertEquals(C.NETWORK_TYPE_WIFI, meter.networkType)

        meter.resetOnNetworkTypeChange = true
        update.listenerRef.clear()
        run(update, 28)
        // Once the weak listener reference is cleared, the update reaches no meter, even with
        // resets back on.
        assertEquals(C.NETWORK_TYPE_WIFI, meter.networkType)
    }
}
