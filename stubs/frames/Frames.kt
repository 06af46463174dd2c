// Stand-in for the camera pipeline's frame objects and metadata loader (a camera device pipeline; not rebuilt).
package frames

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import async.Scope
import graph.CameraMetadataImpl
import pipe.CameraAccessBlockedException
import pipe.GraphListener
import stream.GraphSession
import stream.StreamGraph

class FrameBuffers

class FrameCapture(val buffers: FrameBuffers, val session: GraphSession, val scope: Scope)

class FrameCounter

class FrameDistributor(val streamGraph: StreamGraph, val counter: FrameCounter) : GraphListener

class FrameRequests(val buffers: FrameBuffers, val session: GraphSession, val scope: Scope)

class FrameSettings(val current: Any?)

object MetadataLoader {
  /** Reads the camera's characteristics; a refused access becomes [CameraAccessBlockedException]. */
  fun load(manager: CameraManager, cameraId: String) =
      try {
        CameraMetadataImpl(manager.getCameraCharacteristics(cameraId))
      } catch (e: CameraAccessException) {
        throw CameraAccessBlockedException(e)
      }
}
