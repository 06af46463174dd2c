// Stand-in for the camera pipeline's graph, controller and session factories (a camera device pipeline; not rebuilt).
package graph

import android.hardware.camera2.CameraCharacteristics
import async.ParentTask
import async.Scope
import frames.MetadataLoader
import pipe.CameraBackends
import pipe.CameraDevices
import pipe.CameraGraphConfig
import pipe.CameraId
import pipe.GraphScope
import pipe.SessionConfig
import stream.GraphSession
import stream.StreamGraph
import stream.StreamSurfaces
import threads.DeviceCache
import threads.Threads

interface SessionFactory

class StandardSessionFactory(
    val threads: Threads, val streamGraph: StreamGraph, val config: CameraGraphConfig, val mode: Int) : SessionFactory

class BasicSessionFactory(val streamGraph: StreamGraph, val threads: Threads) : SessionFactory

class ConfigSessionFactory(val threads: Threads, val config: CameraGraphConfig, val streamGraph: StreamGraph) :
    SessionFactory

class ExtensionSessionFactory(
    val threads: Threads,
    val config: CameraGraphConfig,
    val streamGraph: StreamGraph,
    val opener: DeviceOpener,
    val backends: CameraBackends,
) : SessionFactory

class CameraErrorListener

class CameraSurfaceManager

class ControllerSupport

class DeviceCloser

class DeviceOpener

class SessionProcessor(
    val threads: Threads,
    val config: CameraGraphConfig,
    val streamGraph: StreamGraph,
    val errorListener: CameraErrorListener,
    val backends: CameraBackends,
)

class CameraDeviceWrapper(val devices: CameraDevices, val threads: Threads, val cameraId: CameraId, val parent: ParentTask)

class CameraController(
    val scope: Scope,
    val threads: Threads,
    val backends: CameraBackends,
    val config: CameraGraphConfig,
    val session: GraphSession,
    val surfaces: StreamSurfaces,
    val deviceWrapper: CameraDeviceWrapper,
    val sessionFactory: SessionFactory,
    val processor: SessionProcessor,
    val deviceCloser: DeviceCloser,
    val sessionConfig: SessionConfig,
    val errorListener: CameraErrorListener,
    val deviceCache: DeviceCache,
    val graphScope: GraphScope,
    val registry: GraphRegistry,
    val streamGraph: StreamGraph,
    val support: ControllerSupport,
)

/** A camera's metadata, answered from its characteristics. */
class CameraMetadataImpl(val characteristics: CameraCharacteristics) {
  fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

/** The graphs' shared state: open controllers (guarded by [lock]), the root component and camera metadata. */
class GraphRegistry(root: Any, devices: CameraDevices) {
  val lock = Any()
  val controllers = ArrayList<CameraController>()
  val componentFactory = ComponentFactory(root)
  val cameraSource = CameraSource(devices)
}

class ComponentFactory(val root: Any)

class CameraSource(val devices: CameraDevices) {
  fun awaitMetadata(cameraId: CameraId) = MetadataLoader.load(devices.manager(), cameraId.id)
}
