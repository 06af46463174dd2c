// Stand-in for the camera pipeline's zoom-ratio control (a camera device pipeline; not rebuilt).
package params

import control.RequestListeners
import control.UseCaseThreads
import tuning.ZoomRange

class ZoomRatioControl(val zoomRange: ZoomRange, val threads: UseCaseThreads, val listeners: RequestListeners)
