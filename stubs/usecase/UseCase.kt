// Stand-in for the camera pipeline's use-case trackers and executor (a camera device pipeline; not rebuilt).
package usecase

import java.util.concurrent.Executor

class CaptureTracker

class ExecutorHolder(val executor: Executor)

class PreviewTracker

class StateRepository
