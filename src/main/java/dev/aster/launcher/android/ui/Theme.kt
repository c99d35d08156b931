/*
 * Builds one fixed light Material 3 colour scheme, and AsterTheme applies it to whatever
 * composable content it wraps, so no dark palette is ever selected.
 */
package dev.aster.launcher.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val colors = lightColorScheme(
    primary = Color(0xFF356FF6),
    onPrimary = Color.White,
    secondary = Color(0xFF4D7E6B),
    background = Color(0xFFF4F7FC),
    surface = Color.White,
    onSurface = Color(0xFF243551),
    outline = Color(0xFFDDE5F1)
)

@Composable
fun AsterTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
