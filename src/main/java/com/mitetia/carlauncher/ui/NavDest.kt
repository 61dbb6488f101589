/*
 * Defines five navigation destinations, each pairing an Italian label with a Material icon.
 */
package com.mitetia.carlauncher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each entry's label and icon are fixed; declaration order sets ordinal and the order of
 * NavDest.entries, so reordering entries changes both.
 */
enum class NavDest(val label: String, val icon: ImageVector) {
    CALL("Chiamata", Icons.Default.Call),
    CONTACTS("Rubrica", Icons.Default.Contacts),
    HISTORY("Registro", Icons.Default.History),
    MUSIC("Musica", Icons.Default.MusicNote),
    DEVICES("Dispositivi", Icons.Default.Bluetooth),
}
