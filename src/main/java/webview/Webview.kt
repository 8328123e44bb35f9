package webview

import android.os.Handler
import android.util.Log

import app.dispatch.TaskRunnable

import core.ObjectRef

import io.flutter.embedding.engine.FlutterEngine

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.function.Supplier

import messaging.MessageCodec

/**
 * Keeps instances by id, strongly and weakly; every releaseInterval ms it drops the instances that
 * were collected and tells Dart through api, until released.
 */
class InstanceManager(val api: ObjectRef, val handler: Handler, val releaseInterval: Long) {
    @Volatile
    var released = false
    val referenceQueue = ReferenceQueue<Any>()
    val weakReferencesToIds = HashMap<IdentifiedWeakReference, Long>()
    val strongInstances = HashMap<Long, Any>()
    val weakInstances = HashMap<Long, IdentifiedWeakReference>()
    val releaseTask = TaskRunnable(this, 6)

    init {
        handler.postDelayed(releaseTask, releaseInterval)
    }
}

class IdentifiedWeakReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

/** The Dart side of the instance manager, reached through messenger. */
class InstanceManagerApi(val messenger: FlutterEngine.Messenger) {
    companion object {
        private val sharedCodec = MessageCodec()
        val codec = Supplier { sharedCodec }
    }
}

/** Logs an error when Dart did not remove its strong reference to instanceId. */
class RemovalCallback(val instanceId: Long) {
    fun invoke(result: Result<Unit>) {
        result.exceptionOrNull()?.let {
            Log.e("InstanceManager", "Failed to remove Dart strong reference with identifier: $instanceId", it)
        }
    }
}

/** A task without a target, chosen by kind: 6 logs that a stream pump failed and waits for its close. */
class IndexedTask(val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            6 -> Log.w("StreamPump", "Stream failed; waiting for its close.")
        }
    }
}
