/*
 * Cleanup for a disposable effect: it stops playback on the held VideoView, if there is one, and
 * then clears the state.
 */
package com.welvenix.app.feature.main

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SignedVideoPlayerDisposable(
    private val playerState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.stopPlayback()
        playerState.value = null
    }
}
