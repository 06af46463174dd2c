// Stand-in for the camera pipeline's session hints (a camera device pipeline; not rebuilt).
package hints

class HintSet
