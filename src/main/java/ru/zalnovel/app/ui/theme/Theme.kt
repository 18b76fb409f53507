/*
 * Builds one fixed light Material 3 colour scheme and wraps content in MaterialTheme with it, so
 * descendants reading MaterialTheme.colorScheme get these colours.
 */
package ru.zalnovel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour slots not set here keep the lightColorScheme defaults, and system dark mode leaves these
 * colours unchanged.
 */
private val Colors = lightColorScheme(
    primary = Color(0xFF19A386),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3F5F1),
    onPrimaryContainer = Color(0xFF11816A),
    secondary = Color(0xFF11816A),
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF122522),
    surfaceVariant = Color(0xFFF1F4F4),
    onSurfaceVariant = Color(0xFF61706D),
    error = Color(0xFFB3261E),
)

@Composable
fun ZalnoVelTheme(content: @Composable () -> Unit) {
    // Typography and shapes aren't passed, so MaterialTheme's defaults apply to them.
    MaterialTheme(
        colorScheme = Colors,
        content = content
    )
}
