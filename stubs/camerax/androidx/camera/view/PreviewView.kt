// Stand-in for CameraX's PreviewView (a camera device cannot be had here): a dark placeholder naming the bound camera.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import androidx.camera.core.Preview

class PreviewView(context: Context) : TextView(context) {
    /**
     * Shows text, not camera frames as CameraX does.
     */
    val surfaceProvider = Preview.SurfaceProvider { text = it.name }

    init {
        setBackgroundColor(Color.DKGRAY)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
}
