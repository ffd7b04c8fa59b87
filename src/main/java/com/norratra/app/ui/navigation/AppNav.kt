/*
 * Builds the app's navigation graph. Home leads to recording or detail, and recording leads to
 * detail or back to home. Session ids travel as the "id" path segment built by Route.create and
 * are read back from the back stack entry's arguments. Each screen receives navigation callbacks
 * instead of the controller.
 */
package com.norratra.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norratra.app.ui.screen.DetailScreen
import com.norratra.app.ui.screen.HomeScreen
import com.norratra.app.ui.screen.RecordingScreen
import com.norratra.app.ui.screen.RecordingViewModel

@Composable
fun AppNav() {
    val navController = rememberNavController()

    // Home is the root entry, so later popUpTo and popBackStack calls can target it.
    NavHost(navController = navController, startDestination = Route.Home.path) {

        composable(Route.Home.path) {
            HomeScreen(
                onStartRecording = { sessionId ->
                    navController.navigate(Route.Recording.create(sessionId))
                },
                onOpenMeeting = { sessionId ->
                    navController.navigate(Route.Detail.create(sessionId))
                },
            )
        }

        composable(
            route = Route.Recording.path,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            // View model scoped to this back stack entry
            val recordingVm = hiltViewModel<RecordingViewModel>()
            RecordingScreen(
                onSessionSaved = { sessionId ->
                    navController.navigate(Route.Detail.create(sessionId)) {
                        // Clearing entries above home removes the recording entry, so back from
                        // detail returns to home rather than the finished recording.
                        popUpTo(Route.Home.path)
                    }
                },
                onDiscard = { navController.popBackStack(Route.Home.path, inclusive = false) },
                viewModel = recordingVm,
            )
        }

        composable(
            route = Route.Detail.path,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack ->
            val sessionId = backStack.arguments?.getString("id") ?: ""
            DetailScreen(
                sessionId = sessionId,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
