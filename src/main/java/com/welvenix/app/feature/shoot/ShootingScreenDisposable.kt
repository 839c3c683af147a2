/*
 * Stops any active recording and unbinds the camera when the effect is disposed, reading both
 * states' current values at that moment.
 */
package com.welvenix.app.feature.shoot

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ShootingScreenDisposable(
    private val provider: MutableState<ProcessCameraProvider?>,
    private val recording: MutableState<Recording?>
) : DisposableEffectResult {
    override fun dispose() {
        // Stops the recording before unbinding; either null state is skipped, so disposal before
        // setup does nothing.
        recording.value?.stop()
        provider.value?.unbindAll()
    }
}
