package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.Composable

// SKELETON
@Composable
fun SplashScreen() {
}
