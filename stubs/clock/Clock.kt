// Stand-in for the camera pipeline's clock (a camera device pipeline; not rebuilt).
package clock

class ClockSource(val kind: Int)
