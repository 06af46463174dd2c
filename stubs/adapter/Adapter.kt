// Stand-in for the camera pipeline's camera adapters (a camera device pipeline; not rebuilt).
package adapter

import control.CameraProperties
import control.EvCompControl
import control.FlashControl
import control.FocusMeteringControl
import control.LowLightControl
import control.SessionInfo
import control.StillCaptureControl
import control.TorchControl
import control.UseCaseManagerImpl
import control.UseCaseThreads
import control.VideoUsageControl
import control.ZoomCompat
import display.DisplaySizes
import holders.MultiHolder
import params.ZoomRatioControl
import pipe.CameraId
import quirks.CameraQuirks
import quirks.QuirkSet
import tuning.OutputSizes
import usecase.CaptureTracker
import usecase.PreviewTracker
import usecase.StateRepository

class CameraConfigAdapter

class CameraControlImpl(
    val properties: CameraProperties,
    val cameraId: CameraId,
    val processorHolder: SessionProcessorHolder,
    val controlState: CameraControlState,
    val sessionInfo: SessionInfo,
    val focusMetering: FocusMeteringControl,
    val quirks: CameraQuirks,
    val stateRepository: StateRepository,
    val outputSizes: OutputSizes,
    val displaySizes: DisplaySizes,
    val holder: MultiHolder,
)

class CameraControlState(
    val zoomCompat: ZoomCompat, val evCompControl: EvCompControl, val stillCapture: StillCaptureControl, val flash: FlashControl)

class CameraInfoImpl(
    val cameraId: CameraId,
    val managerImpl: UseCaseManagerImpl,
    val captureTracker: CaptureTracker,
    val previewTracker: PreviewTracker,
    val threads: UseCaseThreads,
    val processorHolder: SessionProcessorHolder,
)

class CameraStateAdapter(val properties: CameraProperties)

class EncoderProfilesAdapter(val cameraId: String, val quirks: QuirkSet)

class SessionProcessorHolder

class UseCaseCameraImpl(
    val properties: CameraProperties,
    val evCompControl: EvCompControl,
    val torchControl: TorchControl,
    val focusMetering: FocusMeteringControl,
    val lowLight: LowLightControl,
    val stillCapture: StillCaptureControl,
    val flashControl: FlashControl,
    val zoomCompat: ZoomCompat,
    val useCaseManager: UseCaseManager,
    val zoomRatioControl: ZoomRatioControl,
    val managerImpl: UseCaseManagerImpl,
    val threads: UseCaseThreads,
    val videoUsage: VideoUsageControl,
)

class UseCaseManager
