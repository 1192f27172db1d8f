package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Rename / Delete items of the dropdown menu shown for a register row.
 *
 * Both actions close the menu first; Delete then asks for confirmation
 * instead of deleting right away. The click lambdas are remembered so they
 * are not recreated on every recomposition.
 */
@Composable
fun ColumnScope.RegisterRowMenuItems(
    onRename: () -> Unit,
    menu: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Keyed on onRename so that when the caller passes a new callback, the cached lambda is
    // rebuilt and does not keep calling the old one.
    val onRenameClick = remember(onRename) {
        { menu.value = false; onRename() }
    }
    DropdownMenuItem(
        text = { Text("Rename") },
        onClick = onRenameClick,
        leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
    )
    // Only closes the menu and raises the confirmation flag; nothing is deleted from this click.
    val onDeleteClick = remember {
        { menu.value = false; showDeleteConfirm.value = true }
    }
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = onDeleteClick,
        leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
    )
}
