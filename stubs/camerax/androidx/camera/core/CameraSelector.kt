// Stand-in for CameraX's CameraSelector and UseCase (a camera device cannot be had here): only the members the app calls.
package androidx.camera.core

/**
 * Unlike CameraX's, it picks no device; it holds only a name.
 */
class CameraSelector private constructor(internal val name: String) {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector("后置摄像头")
        val DEFAULT_FRONT_CAMERA = CameraSelector("前置摄像头")
    }
}

abstract class UseCase
