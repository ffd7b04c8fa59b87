/*
 * Defines a light and a dark Material 3 color scheme and picks one in AppTheme, which wraps its
 * content in MaterialTheme with that scheme. Colors exported at the bottom sit outside the scheme,
 * so they stay the same in both modes.
 */
package com.norratra.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF1A1C1E)
private val PrimaryPress = Color(0xFF000000)
private val PrimaryContainer = Color(0xFFE8E9EB)
private val OnPrimaryContainer = Color(0xFF1A1C1E)
/**
 * Holds the same value as Primary, so the light scheme's error color matches its primary color.
 */
private val Danger = Color(0xFF1A1C1E)

private val Surface = Color(0xFFFBFBFC)
private val SurfaceContainer = Color(0xFFF4F5F7)
private val SurfaceContainerHigh = Color(0xFFFFFFFF)
private val Outline = Color(0xFFE3E5E9)
private val OutlineSoft = Color(0xFFEEEFF2)
private val OnSurface = Color(0xFF1A1C1E)
private val OnSurfaceVariant = Color(0xFF6A6E76)

private val LightColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = OnPrimaryContainer,
    background = Surface,
    onBackground = OnSurface,
    surface = Surface,
    onSurface = OnSurface,
    surfaceVariant = SurfaceContainer,
    onSurfaceVariant = OnSurfaceVariant,
    error = Danger,
    onError = Color.White,
    outline = Outline,
    outlineVariant = OutlineSoft,
    surfaceContainer = SurfaceContainer,
    surfaceContainerHigh = SurfaceContainerHigh,
    surfaceContainerHighest = SurfaceContainerHigh
)

/**
 * Roles not set here, such as onBackground, surfaceVariant, outlineVariant and onError, take the
 * darkColorScheme defaults rather than values from this file.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE8EAED),
    onPrimary = Color(0xFF1A1C1E),
    primaryContainer = Color(0xFF2B2D31),
    onPrimaryContainer = Color(0xFFE8EAED),
    background = Color(0xFF141218),
    surface = Color(0xFF141218),
    onSurface = Color(0xFFE6E1E5),
    onSurfaceVariant = Color(0xFFC9C5CD),
    error = Color(0xFFE8EAED),
    outline = Color(0xFF49454F),
    surfaceContainer = Color(0xFF211F26),
    surfaceContainerHigh = Color(0xFF2B2930),
    surfaceContainerHighest = Color(0xFF2B2930)
)

/**
 * darkTheme follows the system setting unless a caller passes it. Typography is read from
 * MaterialTheme.typography, so it keeps whatever an enclosing theme already provides, or the
 * Material default.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = colorScheme, typography = MaterialTheme.typography, content = content)
}

val RecordRed = Color(0xFFE0322B)
val CompleteGreen = Color(0xFF2E8C63)

/**
 * Six fixed colors; the second one is the same value as CompleteGreen.
 */
val SpeakerColors = listOf(
    Color(0xFF3D6CE0),
    Color(0xFF2E8C63),
    Color(0xFFB98230),
    Color(0xFF7A5AF0),
    Color(0xFF2E8C8C),
    Color(0xFF556070)
)
