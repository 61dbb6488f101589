/*
 * Builds the in-car phone screen in Compose, with a dial pad on the left that edits a number held
 * by MainViewModel and, on the right, a panel chosen by the current call state. All data comes
 * from view-model flows collected as state, and the composables only read those values and forward
 * taps to view-model methods. IncomingCallOverlay is a separate full-screen layer with reject and
 * answer buttons. The KeyPad grid drives the key rows, and CallGreen and CallRed colour the call
 * and hang-up buttons everywhere.
 */
package com.mitetia.carlauncher.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitetia.carlauncher.CallState
import com.mitetia.carlauncher.MainViewModel
import com.mitetia.carlauncher.ui.theme.Amber

@Composable
fun CallScreen(viewModel: MainViewModel) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED, and every new value recomposes the parts that read it.
    val callState      by viewModel.callState.collectAsStateWithLifecycle()
    val dialNumber     by viewModel.dialNumber.collectAsStateWithLifecycle()
    val callerName     by viewModel.callerName.collectAsStateWithLifecycle()
    val callerNumber   by viewModel.callerNumber.collectAsStateWithLifecycle()

    Row(
        modifier            = Modifier.fillMaxSize().padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment   = Alignment.Top
    ) {
        // ── Sinistra: tastiera numerica ──────────────────────────────────
        Column(
            modifier            = Modifier.weight(0.45f).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Display numero composto
            Row(
                modifier            = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment   = Alignment.CenterVertically
            ) {
                // Shows a grey placeholder while the number is empty. Above 12 characters the font
                // drops from 24 to 18 sp, so "+393331234567" (13 characters) is drawn at 18 sp.
                // weight(1f) gives the text all the width the backspace button does not use.
                Text(
                    text       = if (dialNumber.isEmpty()) "Componi numero" else dialNumber,
                    color      = if (dialNumber.isEmpty()) Color(0xFF444444) else Color.White,
                    fontSize   = if (dialNumber.length > 12) 18.sp else 24.sp,
                    fontWeight = FontWeight.Light,
                    modifier   = Modifier.weight(1f)
                )
                // The backspace button only exists when there is something to delete, so the
                // display row never offers a no-op delete.
                if (dialNumber.isNotEmpty()) {
                    IconButton(onClick = { viewModel.dialBackspace() }) {
                        Icon(
                            imageVector        = Icons.Default.Backspace,
                            contentDescription = "Cancella",
                            tint               = Color(0xFF9CA3AF)
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Each of the four KeyPad rows becomes one centred Row of keys. The 6 dp spacer
            // follows every row, including the last, so the call button sits 16 dp below the pad.
            KeyPad.forEach { row ->
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment     = Alignment.Top
                ) {
                    // Each key entry is a Pair that is destructured into the digit label and its
                    // letter hint.
                    row.forEach { (digit, letters) ->
                        DialKey(digit = digit, letters = letters) {
                            // Every digit label is a single character, so digit[0] is the whole
                            // key: "*" sends '*', and the "0" key sends '0' even though its hint
                            // shows "+".
                            viewModel.dialPress(digit[0])
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }

            Spacer(Modifier.height(10.dp))

            // Bottone chiama
            FilledIconButton(
                onClick  = { viewModel.placeCall() },
                modifier = Modifier.size(62.dp),
                colors   = IconButtonDefaults.filledIconButtonColors(containerColor = CallGreen)
            ) {
                // placeCall takes no argument, so the number that is dialled is whatever the view
                // model holds, not the text shown here.
                Icon(Icons.Default.Phone, "Chiama", tint = Color.White, modifier = Modifier.size(30.dp))
            }
        }

        // ── Separatore verticale ─────────────────────────────────────────
        VerticalDivider(
            modifier  = Modifier.fillMaxHeight().padding(horizontal = 16.dp),
            color     = Color(0xFF1A1A1A)
        )

        // ── Destra: stato chiamata ───────────────────────────────────────
        Column(
            modifier            = Modifier.weight(0.55f).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // In RINGING only a notice is shown here; the answer and reject buttons live in
            // IncomingCallOverlay.
            when (callState) {
                CallState.IDLE -> {
                    Text(
                        text     = "Nessuna chiamata attiva",
                        color    = Color(0xFF333333),
                        fontSize = 14.sp
                    )
                }
                CallState.ACTIVE -> ActiveCallPanel(
                    name    = callerName,
                    number  = callerNumber,
                    onHangUp = { viewModel.hangUp() }
                )
                CallState.RINGING -> {
                    Text(
                        text     = "Chiamata in arrivo…",
                        color    = Amber,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun ActiveCallPanel(name: String?, number: String?, onHangUp: () -> Unit) {
    Column(
        horizontalAlignment  = Alignment.CenterHorizontally,
        verticalArrangement  = Arrangement.spacedBy(16.dp)
    ) {
        // Avatar
        Box(
            modifier  = Modifier.size(80.dp).background(Color(0xFF1A1A1A), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The initial comes from the name, then the number, then "?"; for example, "mario"
            // gives "M" and a number "+39…" gives "+". take(1) on an empty name yields an empty
            // string, so the circle is then blank.
            Text(
                text       = (name ?: number ?: "?").take(1).uppercase(),
                color      = Amber,
                fontSize   = 36.sp,
                fontWeight = FontWeight.Light
            )
        }

        // The title falls back to "Sconosciuto" even when a number is known, and the number line
        // below needs both values. A call with a number but no name therefore shows no number in
        // this panel.
        Text(text = name ?: "Sconosciuto", color = Color.White, fontSize = 20.sp,
             fontWeight = FontWeight.Medium)
        if (name != null && number != null) {
            Text(number, color = Color(0xFF666666), fontSize = 13.sp)
        }

        Text("Chiamata in corso", color = CallGreen, fontSize = 12.sp)

        Spacer(Modifier.height(8.dp))

        // The hang-up action is the callback passed in by CallScreen, which calls
        // viewModel.hangUp().
        FilledIconButton(
            onClick  = onHangUp,
            modifier = Modifier.size(62.dp),
            colors   = IconButtonDefaults.filledIconButtonColors(containerColor = CallRed)
        ) {
            Icon(Icons.Default.CallEnd, "Riaggancia", tint = Color.White,
                 modifier = Modifier.size(30.dp))
        }
    }
}

@Composable
private fun DialKey(digit: String, letters: String, onClick: () -> Unit) {
    FilledIconButton(
        onClick  = onClick,
        modifier = Modifier.size(68.dp),
        colors   = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFF141414))
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text(digit, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Light)
            if (letters.isNotEmpty()) {
                Text(letters, color = Color(0xFF555555), fontSize = 8.sp, letterSpacing = 1.sp)
            }
        }
    }
}

/**
 * Overlay chiamata in arrivo.
 */
@Composable
fun IncomingCallOverlay(viewModel: MainViewModel) {
    // Reads only the caller name and number, not callState, so this overlay draws the same content
    // whatever the call state is.
    val name   by viewModel.callerName.collectAsStateWithLifecycle()
    val number by viewModel.callerNumber.collectAsStateWithLifecycle()

    // 0xF0 alpha makes the backdrop almost opaque black over the whole screen, hiding the launcher
    // behind it.
    Box(
        modifier         = Modifier.fillMaxSize().background(Color(0xF0000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text("Chiamata in arrivo", color = Color(0xFF888888), fontSize = 13.sp)

            Box(
                modifier         = Modifier.size(100.dp).background(Color(0xFF1A1A1A), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    (name ?: number ?: "?").take(1).uppercase(),
                    color = Amber, fontSize = 48.sp, fontWeight = FontWeight.Light
                )
            }

            // Unlike ActiveCallPanel, the title falls back to the number before "Numero
            // sconosciuto", so a caller with no name still shows the number as the title.
            Text(
                text       = name ?: number ?: "Numero sconosciuto",
                color      = Color.White,
                fontSize   = 26.sp,
                fontWeight = FontWeight.Light
            )
            if (name != null && number != null) {
                // Properties delegated with `by` are not smart-cast, so the null check above does
                // not narrow number, and the assertion is needed to pass a String.
                Text(number!!, color = Color(0xFF666666), fontSize = 14.sp)
            }

            Spacer(Modifier.height(8.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(60.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Rejecting calls hangUp, the same view-model method that ends an active call.
                FilledIconButton(
                    onClick  = { viewModel.hangUp() },
                    modifier = Modifier.size(72.dp),
                    colors   = IconButtonDefaults.filledIconButtonColors(containerColor = CallRed)
                ) {
                    Icon(Icons.Default.CallEnd, "Rifiuta", tint = Color.White, modifier = Modifier.size(34.dp))
                }

                FilledIconButton(
                    onClick  = { viewModel.answerCall() },
                    modifier = Modifier.size(72.dp),
                    colors   = IconButtonDefaults.filledIconButtonColors(containerColor = CallGreen)
                ) {
                    Icon(Icons.Default.Call, "Rispondi", tint = Color.White, modifier = Modifier.size(34.dp))
                }
            }
        }
    }
}

/**
 * Shared by the call and answer buttons (green) and the hang-up and reject buttons (red), so both
 * screens keep matching colours.
 */
private val CallGreen = Color(0xFF4CAF50)
private val CallRed   = Color(0xFFF44336)

// Griglia 4×3
private val KeyPad = listOf(
    listOf("1" to "", "2" to "ABC", "3" to "DEF"),
    listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
    listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
    listOf("*" to "", "0" to "+", "#" to "")
)
