/*
 * Builds a click lambda that forwards the summary's register id.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.RegisterSummary

internal fun HomeScreenRegisterClick(onRegisterClick: (Long) -> Unit, summary: RegisterSummary) = { onRegisterClick(summary.register.id) }
