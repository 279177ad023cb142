package net.calvevo.pipelines.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import net.calvevo.pipelines.ui.screens.SettingsScreen

private class SettingsRoute(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the view model is passed. The scope and back stack entry go unread.
        SettingsScreen(vm = vm)
    }
}
