package render

import core.ObjectRef

/** Time since the last render reset; callback refers to the RenderState to flag. */
class FrameTracker(val callback: ObjectRef) {
    @Volatile
    var elapsed = 0L
}

class RenderState {
    @Volatile
    var resetPending = false
}
