/*
 * Entry activity: Hilt injects it through its generated base class, and onCreate hands the whole
 * window to Compose, drawing AppNav inside AppTheme.
 */
package com.norratra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norratra.app.ui.navigation.AppNav
import com.norratra.app.ui.theme.AppTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppNav() } }
    }
}
