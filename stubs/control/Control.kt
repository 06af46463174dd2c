// Stand-in for the camera pipeline's camera controls (a camera device pipeline; not rebuilt).
package control

import adapter.CameraConfigAdapter
import adapter.SessionProcessorHolder
import adapter.UseCaseManager
import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import async.Scope
import hints.HintSet
import holders.MultiHolder
import inject.InstanceSource
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import params.ZoomRatioControl
import pipe.CameraDevices
import pipe.CameraId
import pipe.CameraMetadata
import quirks.CameraQuirks
import tuning.EvCompensation
import usecase.StateRepository
import workarounds.Workaround

class CameraProperties(val cameraId: CameraId, val metadata: CameraMetadata)

/** The default display's real size, read once and shared. */
class DisplayInfoSource {
  private var size: Point? = null

  fun obtain(context: Context): Point =
      size
          ?: (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
              .getDisplay(Display.DEFAULT_DISPLAY)
              .mode
              .let { Point(it.physicalWidth, it.physicalHeight) }
              .also { size = it }

  companion object {
    val shared = DisplayInfoSource()
  }
}

class EvCompControl(val evCompensation: EvCompensation)

class FlashControl(
    val metadata: CameraMetadata, val state3a: State3AControl, val threads: UseCaseThreads, val listeners: RequestListeners)

class FocusMeteringControl(
    val properties: CameraProperties,
    val afWorkaround: Workaround,
    val state3a: State3AControl,
    val threads: UseCaseThreads,
    val settings: SessionConfigAdapter,
)

class LowLightControl(val torchControl: TorchControl, val threads: UseCaseThreads)

class RequestListeners

class SessionConfigAdapter(
    val sessionInfo: SessionInfo,
    val listeners: RequestListeners,
    val cameraId: CameraId,
    val quirks: CameraQuirks,
    val useCaseManager: UseCaseManager,
    val meteringCorrector: Workaround,
    val metadata: CameraMetadata,
    val hints: HintSet,
    val holder: MultiHolder,
)

class SessionInfo

class State3AControl(val properties: CameraProperties, val autoFlash: Workaround, val threads: UseCaseThreads)

class StillCaptureControl(val properties: CameraProperties, val state3a: State3AControl, val threads: UseCaseThreads)

class TorchControl(
    val properties: CameraProperties,
    val state3a: State3AControl,
    val threads: UseCaseThreads,
    val stillCapture: StillCaptureControl,
    val torchWorkaround: Workaround,
)

class UseCaseManagerImpl(
    val devices: CameraDevices,
    val configAdapter: CameraConfigAdapter,
    val holder: MultiHolder,
    val useCaseManager: UseCaseManager,
    val flashControl: FlashControl,
    val controls: Set<*>,
    val zoomRatioControl: ZoomRatioControl,
    val processorHolder: SessionProcessorHolder,
    val lazyScope: Lazy<Scope>,
    val threadsSource: InstanceSource<*>,
    val captureTrackerSource: InstanceSource<*>,
    val stateRepository: StateRepository,
    val properties: CameraProperties,
    val hints: HintSet,
    val sessionConfig: SessionConfigAdapter,
    val context: Context,
    val displaySize: Point,
)

class UseCaseThreads(val scope: Scope, val executor: Executor, val dispatcher: CoroutineDispatcher)

class VideoUsageControl

class ZoomCompat(val settings: SessionConfigAdapter)
