// Stand-in for the camera pipeline's display sizes (a camera device pipeline; not rebuilt).
package display

class DisplaySizes
