// Stand-in for CameraX's ProcessCameraProvider (a camera device cannot be had here): only the members the app calls.
package androidx.camera.lifecycle

class ProcessCameraProvider {
    /** Releases every use case bound to the (absent) camera. */
    fun unbindAll() {}
}
