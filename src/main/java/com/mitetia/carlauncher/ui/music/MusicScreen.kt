/*
 * Shows a music screen that chooses one of three states from view-model flows: a prompt to grant
 * notification access, an empty state when no device addresses are connected, or the normal player
 * with track metadata and a device count. Four flows are collected with lifecycle awareness, and
 * each emission recomposes the screen. The permission check has priority over the connection
 * check. PlayerControls is shared by the prompt and the player and sends each tap back to
 * MainViewModel.
 */
package com.mitetia.carlauncher.ui.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitetia.carlauncher.MainViewModel
import com.mitetia.carlauncher.ui.theme.Amber

@Composable
fun MusicScreen(viewModel: MainViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // values can be stale while the screen is in the background and refresh when it returns.
    val nowPlaying by viewModel.nowPlaying.collectAsStateWithLifecycle()
    val isPlaying  by viewModel.isPlaying.collectAsStateWithLifecycle()
    val connected  by viewModel.connectedAddresses.collectAsStateWithLifecycle()
    val notifEnabled by viewModel.notifListenerEnabled.collectAsStateWithLifecycle()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Branches are tested in order and the first true one wins. For example, with notifEnabled
        // false and two connected addresses, the permission prompt is shown and no metadata is
        // shown.
        when {
            // ── Permesso notifiche mancante ──────────────────────────────────
            !notifEnabled -> {
                Column(
                    modifier = Modifier.padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.NotificationsOff, null, Modifier.size(48.dp),
                        tint = Color(0xFF444444))
                    Text("Permesso notifiche richiesto",
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text(
                        "Per visualizzare i metadati del brano in riproduzione dal telefono, " +
                        "abilita l'accesso alle notifiche per CarLauncher.",
                        color = Color(0xFF777777), fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                    // The click only hands off to the view model, and this screen does not
                    // re-check anything itself. The prompt disappears only once the
                    // notifListenerEnabled flow emits true.
                    TextButton({ viewModel.openNotifListenerSettings() }) {
                        Text("Abilita accesso notifiche", color = Amber)
                    }
                    Spacer(Modifier.height(16.dp))
                    // Controlli disponibili anche senza NotificationListener
                    Text("Puoi comunque usare i controlli anche senza il permesso.",
                        color = Color(0xFF444444), fontSize = 11.sp, textAlign = TextAlign.Center)
                    // These are the same controls as the normal player. Playback commands are
                    // therefore not tied to the permission, even though track metadata cannot be
                    // shown here.
                    PlayerControls(isPlaying, viewModel)
                }
            }
            // ── Nessun device connesso ───────────────────────────────────────
            connected.isEmpty() -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.MusicNote, null, Modifier.size(56.dp), tint = Color(0xFF333333))
                    Text("Nessun dispositivo connesso", color = Color(0xFF444444), fontSize = 14.sp)
                    Text("Connetti il telefono via Bluetooth per riprodurre la musica.",
                        color = Color(0xFF333333), fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
            // ── Player normale ───────────────────────────────────────────────
            else -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Placeholder artwork
                    Box(
                        modifier = Modifier.size(160.dp)
                            .background(Color(0xFF141414), RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The amber tint marks a known track. The dark grey tint marks no track
                        // yet.
                        Icon(Icons.Default.MusicNote, null, Modifier.size(64.dp),
                            tint = if (nowPlaying != null) Amber else Color(0xFF222222))
                    }
                    Spacer(Modifier.height(20.dp))

                    // Smart casts do not apply to a delegated local, so the null check is followed
                    // by !!. Copying the value into np reads it once for the whole block.
                    if (nowPlaying != null) {
                        val np = nowPlaying!!
                        // An empty title falls back to "Sconosciuto". Long titles are cut to one
                        // line with an ellipsis.
                        Text(
                            np.title.ifEmpty { "Sconosciuto" },
                            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(4.dp))
                        // The subtitle joins only the non-empty parts. Artist "A" and album "B"
                        // give "A  ·  B". Only an artist gives "A". Only an album gives "B". Both
                        // empty give an empty string.
                        val sub = buildString {
                            if (np.artist.isNotEmpty()) append(np.artist)
                            if (np.artist.isNotEmpty() && np.album.isNotEmpty()) append("  ·  ")
                            if (np.album.isNotEmpty()) append(np.album)
                        }
                        Text(sub, color = Color(0xFF666666), fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else {
                        // This text is shown when devices are connected but nowPlaying is null.
                        // The controls below still appear.
                        Text("In attesa di riproduzione…", color = Color(0xFF444444), fontSize = 14.sp)
                    }

                    Spacer(Modifier.height(24.dp))
                    PlayerControls(isPlaying, viewModel)

                    Spacer(Modifier.height(16.dp))
                    // The Italian endings follow the count: n = 1 gives "dispositivo connesso",
                    // and n = 2 gives "dispositivi connessi". n = 0 cannot reach this line because
                    // an empty list is caught by the earlier branch.
                    val devLabel = connected.size.let { n ->
                        "A2DP · $n dispositiv${if (n != 1) "i" else "o"} conness${if (n != 1) "i" else "o"}"
                    }
                    Text(devLabel, color = Color(0xFF3A3A3A), fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * The controls hold no state of their own. isPlaying only selects the centre icon, and each button
 * forwards straight to the view model without checking connection or permission.
 */
@Composable
private fun PlayerControls(isPlaying: Boolean, viewModel: MainViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        IconButton({ viewModel.skipPrev() }) {
            Icon(Icons.Rounded.SkipPrevious, "Indietro", Modifier.size(32.dp), tint = Color.White)
        }
        // The play/pause button is larger (64 dp) and filled with Amber, which sets it apart from
        // the two skip buttons.
        FilledIconButton(
            onClick = { viewModel.playPause() },
            modifier = Modifier.size(64.dp),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Amber)
        ) {
            // The icon and its content description switch together. isPlaying true shows Pause
            // labelled "Pausa", and false shows PlayArrow labelled "Play".
            Icon(
                if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (isPlaying) "Pausa" else "Play",
                Modifier.size(30.dp), tint = Color.Black
            )
        }
        IconButton({ viewModel.skipNext() }) {
            Icon(Icons.Rounded.SkipNext, "Avanti", Modifier.size(32.dp), tint = Color.White)
        }
    }
}
