/*
 * Builds the detail navigation destination's content by reading the back stack entry's "id"
 * argument and rendering DetailScreen with it.
 */
package com.norratra.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.norratra.app.ui.screen.DetailScreen
import androidx.navigation.NavBackStackEntry

internal object AppNavComposables {
    /**
     * The lambda's receiver and parameter match the content lambda type of Navigation Compose's
     * composable destination builder.
     */
    internal val detailDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry: NavBackStackEntry ->
        // A missing "id" argument falls back to an empty id
        val meetingId: String = backStackEntry.arguments?.getString("id") ?: ""
        DetailScreen(meetingId)
    }

}
