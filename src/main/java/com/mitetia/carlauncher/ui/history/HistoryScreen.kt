/*
 * Shows the view model's call log as rows that redial the row's number when tapped. The log is
 * reloaded each time the screen enters composition, and a placeholder is shown while it is empty.
 * Each row maps the CallLog type to a label and colour, uses the cached name or else the number as
 * its title, and formats the date and duration with the shared date pattern.
 */
package com.mitetia.carlauncher.ui.history

import android.provider.CallLog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitetia.carlauncher.MainViewModel
import com.mitetia.carlauncher.data.CallLogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Used on the main thread only, where the rows are composed.
private val DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)

@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    val log by viewModel.callLog.collectAsStateWithLifecycle()
    // Reloaded each time the screen opens.
    LaunchedEffect(Unit) { viewModel.loadCallLog() }

    if (log.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Nessuna chiamata recente", color = Color(0xFF777777), fontSize = 12.sp)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Row keys are call-log ids and must be unique, because LazyColumn throws on a duplicate
        // key. A tap dials entry.number, not the displayed title.
        items(log, key = { it.id }) { entry ->
            CallLogRow(entry) { viewModel.placeCall(entry.number) }
            HorizontalDivider(color = Color(0xFF1A1A1A))
        }
    }
}

@Composable
private fun CallLogRow(entry: CallLogEntry, onClick: () -> Unit) {
    // Types other than incoming, outgoing and missed, such as rejected calls, all fall under the
    // Altro label.
    val (kind, kindColor) = when (entry.type) {
        CallLog.Calls.INCOMING_TYPE -> "Ricevuta" to Color(0xFF4CAF50)
        CallLog.Calls.OUTGOING_TYPE -> "Effettuata" to Color(0xFF2196F3)
        CallLog.Calls.MISSED_TYPE   -> "Persa" to Color(0xFFF44336)
        else                        -> "Altro" to Color(0xFF777777)
    }
    // clickable comes before padding, so the whole padded row is the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the name column take the free width and pushes the kind and date column
        // to the end.
        Column(Modifier.weight(1f)) {
            // A call with no saved name shows its number as the title.
            Text(entry.name?.ifBlank { null } ?: entry.number, color = Color(0xFFEEEEEE), fontSize = 14.sp)
            Text(entry.number, color = Color(0xFF777777), fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(kind, color = kindColor, fontSize = 12.sp)
            // date is read as epoch milliseconds and duration as seconds, split into minutes and
            // zero-padded seconds. For example, 65 gives 1:05, 0 gives 0:00, and 3725 gives 62:05,
            // since there is no hour field.
            Text(
                DateFormat.format(Date(entry.date)) +
                    "  ·  %d:%02d".format(entry.duration / 60, entry.duration % 60),
                color = Color(0xFF777777), fontSize = 11.sp
            )
        }
    }
}
