/*
 * Builds a delete lambda that forwards the summary's register id to the callback.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.RegisterSummary

internal fun HomeScreenRegisterDelete(onDeleteRegister: (Long) -> Unit, summary: RegisterSummary) =
    { onDeleteRegister(summary.register.id) }
