// Stand-in for CameraX's Recording (a camera device cannot be had here): only the members the app calls.
package androidx.camera.video

class Recording {
    /** Ends the recording. */
    fun stop() {}
}
