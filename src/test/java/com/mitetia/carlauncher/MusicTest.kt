/*
 * Checks the music screen with and without the notification listener service created. Without the
 * service, the screen shows a prompt whose button opens the listener settings. With the service,
 * it shows the active session's metadata once a Bluetooth device connects. In both cases the
 * transport buttons are verified through the media key events that the shadow audio manager
 * records.
 */
package com.mitetia.carlauncher

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mitetia.carlauncher.bluetooth.MediaNotificationListener
import com.mitetia.carlauncher.ui.NavDest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MusicTest : AppTest() {
    /**
     * Keeps only key-down events, so each button press counts once even if an up event is also
     * dispatched.
     */
    private fun pressedKeys() = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        .filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode }

    @Test fun withoutNotificationAccessTheButtonOpensItsSettingAndTheKeysWork() {
        launch()
        open(NavDest.MUSIC)
        // Discards the intents started so far, so single() below sees only the settings intent.
        startedActivities()
        compose.onNodeWithText("Permesso notifiche richiesto").assertExists()
        compose.onNodeWithText("Abilita accesso notifiche").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, startedActivities().single().action)
        compose.onNodeWithContentDescription("Play").performClick()
        // Play still sends a play/pause media key without notification access.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), pressedKeys())
    }

    @Test fun withAccessTheActiveSessionShowsAndTheKeysReachIt() {
        // Creates the notification listener service, which the first test leaves uncreated and
        // which there leads to the permission prompt.
        Robolectric.buildService(MediaNotificationListener::class.java).create()
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Volare")
            .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Modugno")
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "Sanremo").build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // Registers the controller with the shadow session manager so that it is returned as an
        // active session.
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(controller)
        val phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:07")

        launch()
        open(NavDest.MUSIC)
        // Before the connect broadcast, the screen reports no connected device.
        compose.onNodeWithText("Nessun dispositivo connesso").assertExists()
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone))
        // The view model reads the session on its next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.onNodeWithText("Volare").assertExists()
        // The second line joins the album artist and the album with a dot between two spaces on
        // each side.
        compose.onNodeWithText("Modugno  ·  Sanremo").assertExists()
        compose.onNodeWithText("A2DP · 1 dispositivo connesso").assertExists()

        // The playing state makes the toggle read Pausa, and all three buttons go out as media
        // keys in click order.
        compose.onNodeWithContentDescription("Pausa").performClick()
        compose.onNodeWithContentDescription("Avanti").performClick()
        compose.onNodeWithContentDescription("Indietro").performClick()
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), pressedKeys())
    }
}
