/*
 * Keeps the screen's composable lambdas as shared singletons: themedApp wraps appContent in
 * DreadTvTheme, and appContent feeds the view model's state and login action into DreadTvApp.
 */
package com.torratra.channelcheevos.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torratra.channelcheevos.tv.ui.DreadTvTheme

internal object ComposableSingletonsMainActivityKt {
    // Binds the view model's UI state to the app screen.
    internal val appContent: @Composable () -> Unit = {
        val viewModel: DreadTvViewModel = viewModel()
        val uiState by viewModel.uiState.collectAsState()
        DreadTvApp(uiState, viewModel::startDeviceLogin)
    }

    internal val themedApp: @Composable () -> Unit = {
        DreadTvTheme(appContent)
    }

    /**
     * Its RowScope receiver suits it to slots such as button content.
     */
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
}
