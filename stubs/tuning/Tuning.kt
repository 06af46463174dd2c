// Stand-in for the camera pipeline's exposure, output-size and zoom tuning (a camera device pipeline; not rebuilt).
package tuning

import android.hardware.camera2.params.StreamConfigurationMap
import control.CameraProperties
import control.RequestListeners
import control.UseCaseThreads
import workarounds.OutputSizeCorrector

class EvCompensation(val properties: CameraProperties, val threads: UseCaseThreads, val listeners: RequestListeners)

class OutputSizes(val map: StreamConfigurationMap?, val corrector: OutputSizeCorrector)

class ZoomRange
