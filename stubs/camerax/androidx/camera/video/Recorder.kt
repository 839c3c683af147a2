// Stand-in for CameraX's Recorder, VideoCapture, FileOutputOptions and PendingRecording (a camera device cannot be had
// here): only the members the app calls.
package androidx.camera.video

import android.content.Context
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Recorder private constructor() {
    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options.file)

    class Builder {
        fun build() = Recorder()
    }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        fun <T> withOutput(output: T) = VideoCapture(output)
    }
}

class FileOutputOptions private constructor(internal val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

class PendingRecording internal constructor(private val file: File) {
    /**
     * Returns itself unchanged, so this stub records no audio, unlike CameraX, which turns audio
     * capture on.
     */
    fun withAudioEnabled() = this

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>) = Recording(file, executor, listener)
}
