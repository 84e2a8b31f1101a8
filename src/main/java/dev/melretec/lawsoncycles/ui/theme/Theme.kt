/*
 * Sets a fixed dark colour palette and wraps content in MaterialTheme with it and default
 * typography.
 */
package dev.melretec.lawsoncycles.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF121719)
val Panel = Color(0xFF1C252A)
val PanelRaised = Color(0xFF27343A)
val Orange = Color(0xFFF49748)
val LightText = Color(0xFFE5EDF1)
val MutedText = Color(0xFF9AABB4)
val Mint = Color(0xFF92C9A9)
val Warning = Color(0xFFE58C67)
val Steel = Color(0xFF536771)

/**
 * Each "on" colour is used for text and icons drawn over its paired role, so Ink sits on the
 * orange primary and LightText on the dark surfaces.
 */
private val AcademyColors: ColorScheme = darkColorScheme(
    primary = Orange,
    onPrimary = Ink,
    secondary = Mint,
    onSecondary = Ink,
    background = Ink,
    onBackground = LightText,
    surface = Panel,
    onSurface = LightText,
    surfaceVariant = PanelRaised,
    onSurfaceVariant = MutedText,
    error = Warning,
    onError = Ink,
    outline = Steel,
)

/**
 * Every screen should be placed inside this wrapper so that MaterialTheme lookups resolve to these
 * colours.
 */
@Composable
fun LawsonCyclesTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AcademyColors, typography = Typography(), content = content)
}
