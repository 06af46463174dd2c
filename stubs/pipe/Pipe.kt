// Stand-in for the camera pipeline's core types (a camera device pipeline; not rebuilt).
package pipe

import android.content.Context
import android.hardware.camera2.CameraManager
import graph.CameraMetadataImpl

class CameraId(val id: String)

/** Metadata is absent when the camera manager refuses access, so this type admits null. */
typealias CameraMetadata = CameraMetadataImpl?

interface GraphListener

class GraphScope

class CameraBackends

class SessionConfig

class CameraGraphConfig(
    val cameraId: CameraId,
    val sessionMode: Int = 0,
    val defaultListeners: List<GraphListener> = emptyList(),
)

class CameraAccessBlockedException(cause: Throwable) : Exception(cause)

class CameraDevices(val context: Context) {
  fun manager() = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
}
