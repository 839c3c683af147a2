// Stand-in for CameraX's ProcessCameraProvider (a camera device cannot be had here): only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider {
    /** Shows the selected camera's name on each bound preview's view. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        // Opens nothing and returns no Camera, unlike CameraX; it only passes the selector to each
        // Preview's provider.
        useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onSurfaceRequested(selector) }
    }

    /** Releases every use case bound to the (absent) camera. */
    fun unbindAll() {}

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance) }
    }
}
