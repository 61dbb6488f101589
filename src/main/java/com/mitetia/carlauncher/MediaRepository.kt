package com.mitetia.carlauncher

import android.media.session.MediaController
import com.mitetia.carlauncher.data.NowPlayingInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared in-process state for the currently observed [MediaController].
 *
 * Written by [com.mitetia.carlauncher.bluetooth.MediaNotificationListener].
 */
object MediaRepository {
    /** Active controller: set by MediaNotificationListener, null when no session has metadata. */
    var controller: MediaController? = null

    /**
     * Null when no active session has metadata; isPlaying is then reset to false in the same step.
     */
    val nowPlaying = MutableStateFlow<NowPlayingInfo?>(null)
    /**
     * Buffering also counts as playing, so a brief stall does not read as paused.
     */
    val isPlaying  = MutableStateFlow(false)
}
