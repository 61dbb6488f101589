/*
 * Builds a dark Material 3 color scheme with black backgrounds, white text and amber accents, and
 * wraps content in it; composables inside CarLauncherTheme read these colors through
 * MaterialTheme.colorScheme.
 */
package com.mitetia.carlauncher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Tinte: sfondo nero, accento ambra.
val Amber = Color(0xFFFFB74D)
val AmberDim = Color(0xFFFF8A65)
val Surface = Color(0xFF0D0D0D)
val SurfaceVariant = Color(0xFF1A1A1A)

/**
 * Color roles not set here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Amber,
    onPrimary = Color.Black,
    secondary = AmberDim,
    background = Color.Black,
    onBackground = Color.White,
    surface = Surface,
    onSurface = Color.White,
    surfaceVariant = SurfaceVariant,
)

@Composable
fun CarLauncherTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
