// Stand-in for CameraX's VideoRecordEvent and RecordingStats (a camera device cannot be had here): only the members
// the app calls.
package androidx.camera.video

class RecordingStats internal constructor(val recordedDurationNanos: Long)

abstract class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
    class Finalize internal constructor(stats: RecordingStats) : VideoRecordEvent(stats) {
        /**
         * Always false in this stub, unlike CameraX.
         */
        fun hasError() = false
    }
}
