package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableState
import com.selvotix.officedigitizer.data.model.RegisterSummary

// Lambda: () -> Unit { private val summary: RegisterSummary private val renameTarget:
// MutableState<RegisterSummary?> }
internal fun HomeScreenRenameClick(summary: RegisterSummary, renameTarget: MutableState<RegisterSummary?>) = {
    renameTarget.value = summary
}
