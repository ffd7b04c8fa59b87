/*
 * Composable that shows only a fixed text label in place of a player.
 */
package com.norratra.feature.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AudioTextPlayerPlaceholder() {
    Text("Audio text player")
}
