package com.norratra.feature.speaker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only a fixed label and takes no state or callbacks.
 */
@Composable
fun SpeakerScreenPlaceholder() {
    Text("Speaker identification")
}
