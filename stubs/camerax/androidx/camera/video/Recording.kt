// Stand-in for CameraX's Recording (a camera device cannot be had here): only the members the app calls.
package androidx.camera.video

import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Recording internal constructor(
    private val file: File,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private val startedAt = System.nanoTime()
    private var stopped = false

    /** Ends the recording: writes a placeholder file where it was told to, then reports Finalize. */
    fun stop() {
        if (stopped) return
        stopped = true
        // Writes fixed text, not the captured video that CameraX writes.
        file.writeText("ftyp stand-in take")
        val stats = RecordingStats(System.nanoTime() - startedAt)
        executor.execute { listener.accept(VideoRecordEvent.Finalize(stats)) }
    }
}
