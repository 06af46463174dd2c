// Stand-in for the camera pipeline's threads and device cache (a camera device pipeline; not rebuilt).
package threads

import kotlinx.coroutines.CoroutineDispatcher

class DeviceCache

class Threads(val dispatcher: CoroutineDispatcher)

class TimeSource
