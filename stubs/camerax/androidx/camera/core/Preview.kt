// Stand-in for CameraX's Preview (a camera device cannot be had here): only the members the app calls.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
    }

    /** Told which camera now feeds the preview. */
    fun interface SurfaceProvider {
        /**
         * CameraX passes a SurfaceRequest here; this stub passes the bound CameraSelector.
         */
        fun onSurfaceRequested(camera: CameraSelector)
    }

    class Builder {
        fun build() = Preview()
    }
}
