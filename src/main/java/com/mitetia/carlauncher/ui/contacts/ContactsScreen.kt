/*
 * Lists the view model's contacts, one entry per contact with each of its numbers under the name,
 * and places a call to a number when it is tapped. It asks the view model to reload every time it
 * enters composition, which happens again whenever the rail switches back to it. While the list is
 * empty, only a placeholder text is shown.
 */
package com.mitetia.carlauncher.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitetia.carlauncher.MainViewModel
import com.mitetia.carlauncher.ui.theme.Amber

@Composable
fun ContactsScreen(viewModel: MainViewModel) {
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    // Reloaded each time the screen opens.
    LaunchedEffect(Unit) { viewModel.loadContacts() }

    // The early return means the list is composed only once at least one contact is present.
    if (contacts.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Nessun contatto", color = Color(0xFF777777), fontSize = 12.sp)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys must be unique, so a contact id may appear only once in the list, and Compose
        // throws on a repeated key.
        items(contacts, key = { it.id }) { contact ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
                // Each number's clickable comes before its padding, so the 6 dp above and below
                // the number are part of its tap area.
                Text(contact.name, color = Color(0xFFEEEEEE), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // Each number is its own tap target.
                contact.numbers.forEach { number ->
                    Text(
                        number, color = Amber, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.placeCall(number) }
                            .padding(vertical = 6.dp)
                    )
                }
            }
            // The divider is drawn after every contact, the last one included.
            HorizontalDivider(color = Color(0xFF1A1A1A))
        }
    }
}
