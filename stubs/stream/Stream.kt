// Stand-in for the camera pipeline's graph, session and stream types (a camera device pipeline; not rebuilt).
package stream

import async.Scope
import clock.ClockSource
import frames.FrameBuffers
import frames.FrameCapture
import frames.FrameCounter
import frames.FrameDistributor
import frames.FrameRequests
import graph.CameraController
import graph.CameraErrorListener
import graph.CameraSurfaceManager
import inject.InstanceSource
import pipe.CameraGraphConfig
import pipe.CameraMetadata
import pipe.GraphListener
import pipe.GraphScope
import pipe.SessionConfig
import threads.Threads

/**
 * Only holds its arguments and has no behaviour; the camera pipeline's CameraGraphImpl implements
 * CameraGraph and starts, stops and drives sessions through these parts.
 */
class CameraGraphImpl(
    val config: CameraGraphConfig,
    val metadata: CameraMetadata,
    val session: GraphSession,
    val sameSession: GraphSession,
    val streamGraph: StreamGraph,
    val surfaces: StreamSurfaces,
    val controller: CameraController,
    val distributor: FrameDistributor,
    val counter: FrameCounter,
    val surfaceManager: CameraSurfaceManager,
    val graphScope: GraphScope,
    val capture: FrameCapture,
    val requests: FrameRequests,
    val buffers: FrameBuffers,
    val scope: Scope,
    val processor: GraphProcessor,
)

class GraphProcessor(
    val session: GraphSession, val metadata: CameraMetadata, val state: ProcessorState, val listener: SessionListener)

class GraphSession(
    val threads: Threads,
    val graphScope: GraphScope,
    val config: CameraGraphConfig,
    val listener: SessionListener,
    val listeners: List<*>,
    val errorListener: CameraErrorListener,
)

class ProcessorState

class SessionListener : GraphListener

class StreamGraph(
    val metadata: CameraMetadata, val config: CameraGraphConfig, val clock: ClockSource, val controller: InstanceSource<*>) {
  val events = ArrayList<Any>()
}

class StreamSurfaces(
    val streamGraph: StreamGraph, val controller: InstanceSource<*>, val sessionConfig: SessionConfig, val events: List<*>)
