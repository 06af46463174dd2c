package app.bridge

import android.content.Context
import async.Scopes
import frames.FrameSettings
import graph.CameraErrorListener
import graph.CameraSurfaceManager
import graph.ControllerSupport
import graph.DeviceCloser
import graph.DeviceOpener
import graph.GraphRegistry
import inject.InstanceSource
import inject.SingleCheck
import kotlinx.coroutines.Dispatchers
import pipe.CameraBackends
import pipe.CameraDevices
import pipe.SessionConfig
import threads.DeviceCache
import threads.Threads

/** App-level camera objects for [context], each built on first use and shared by every graph. */
class CameraAppComponent(context: Context) {
  val deviceProvider = CameraDevices(context)
  val threadsSource = sourceOf { Threads(Dispatchers.Default) }
  val parentTaskSource = sourceOf { Scopes.newSupervisor() }
  val backendsSource = sourceOf { CameraBackends() }
  val errorListenerSource = sourceOf { CameraErrorListener() }
  val deviceCloserSource = sourceOf { DeviceCloser() }
  val deviceOpenerSource = sourceOf { DeviceOpener() }
  val deviceCacheSource = sourceOf { DeviceCache() }
  val sessionConfigSource = sourceOf { SessionConfig() }
  val controllerSupportSource = sourceOf { ControllerSupport() }
  val surfaceManagerSource = sourceOf { CameraSurfaceManager() }
  val graphDefaultsSource = sourceOf { GraphDefaults() }
  // No request parameter is overridden until a caller sets one.
  val frameSettingsSource = sourceOf { FrameSettings(emptyMap<Any, Any>()) }
  val registrySource = sourceOf { GraphRegistry(this, deviceProvider) }
}

/** Defaults every graph shares; graphs read it before taking frame settings and controllers. */
class GraphDefaults

/** A source that builds its value with [make] on the first get() and then keeps it. */
internal fun <T> sourceOf(make: () -> T): InstanceSource<T> =
    SingleCheck.of(
        object : InstanceSource<T> {
          override fun get() = make()
        })
