/*
 * Follows the active media sessions and publishes what is playing to MediaRepository. The running
 * service stores itself in the companion object on create and clears it on destroy; every posted
 * or removed notification calls refreshNowPlaying. That call asks MediaSessionManager for the
 * sessions visible to this listener, picks the first one that has metadata, stores it as the
 * repository controller and writes track details and a playing flag. No callbacks are registered
 * on the controller, so the repository changes only when refreshNowPlaying runs.
 */
package com.mitetia.carlauncher.bluetooth

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.mitetia.carlauncher.MediaRepository
import com.mitetia.carlauncher.data.NowPlayingInfo

/**
 * NotificationListenerService that observes active media sessions
 * and forwards track metadata and playback state to [MediaRepository].
 */
class MediaNotificationListener : NotificationListenerService() {

    companion object {
        /** Cached reference to the running service instance. */
        var instance: MediaNotificationListener? = null

        /**
         * True only between onCreate and onDestroy; it reports whether the service is alive, not
         * the access setting itself.
         */
        fun isEnabled(): Boolean = instance != null

        /** Refresh the now-playing state from the currently active media session. */
        fun refreshNowPlaying() {
            // Returns without doing anything until the service has been created.
            val svc = instance ?: return
            try {
                val msm = svc.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                // Without notification access this throws, and the catch below leaves the
                // controller and both flows as they were.
                val controllers = msm.getActiveSessions(
                    ComponentName(svc, MediaNotificationListener::class.java),
                )
                // Sessions without metadata are skipped: for [A without metadata, B with
                // metadata], B is chosen.
                val ctrl = controllers.firstOrNull { it.metadata != null }
                MediaRepository.controller = ctrl
                if (ctrl != null) {
                    updateFromController(ctrl)
                } else {
                    // When no session qualifies, both the track and the playing flag are cleared.
                    MediaRepository.nowPlaying.value = null
                    MediaRepository.isPlaying.value  = false
                }
            } catch (_: Exception) {
                // e.g. SecurityException if notification access is not granted
            }
        }

        private fun updateFromController(ctrl: MediaController) {
            // Metadata is read again here and may be null by now; then nowPlaying keeps its old
            // value while isPlaying is still updated.
            val meta  = ctrl.metadata
            val state = ctrl.playbackState
            if (meta != null) {
                // Missing text fields become empty strings, the artist falls back to the album
                // artist, and getLong gives 0 for a missing duration.
                MediaRepository.nowPlaying.value = NowPlayingInfo(
                    title    = meta.getString(MediaMetadata.METADATA_KEY_TITLE)                          ?: "",
                    artist   = meta.getString(MediaMetadata.METADATA_KEY_ARTIST)
                               ?: meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)               ?: "",
                    album    = meta.getString(MediaMetadata.METADATA_KEY_ALBUM)                          ?: "",
                    duration = meta.getLong(MediaMetadata.METADATA_KEY_DURATION),
                )
            }
            // Buffering counts as playing; a null playback state or any other state gives false.
            MediaRepository.isPlaying.value =
                state?.state == PlaybackState.STATE_PLAYING ||
                state?.state == PlaybackState.STATE_BUFFERING
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so refresh calls made during teardown return early.
        instance = null
        super.onDestroy()
    }

    /**
     * Any notification, media or not, triggers a full re-query; sbn is not used.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        refreshNowPlaying()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        refreshNowPlaying()
    }
}
