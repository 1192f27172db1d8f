/*
 * Builds a lambda that stores the captured summary as the current rename target in shared state.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableState
import com.selvotix.officedigitizer.data.model.RegisterSummary

internal fun HomeScreenRenameClick(summary: RegisterSummary, renameTarget: MutableState<RegisterSummary?>) = {
    renameTarget.value = summary
}
