/*
 * Builds a lambda that asks for the register's favourite flag to be set to the opposite of the
 * value captured in the summary.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.RegisterSummary

internal fun HomeScreenRegisterFavoriteToggle(onToggleRegisterFavorite: (Long, Boolean) -> Unit, summary: RegisterSummary) =
    { onToggleRegisterFavorite(summary.register.id, !summary.register.isFavorite) }
