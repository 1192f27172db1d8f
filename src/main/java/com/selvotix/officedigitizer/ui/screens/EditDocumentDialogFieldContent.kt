/*
 * Draws a register picker as an exposed dropdown: a read-only outlined field showing the chosen
 * name, and a menu listing the registers. Both parts read the shared expanded flag. The menu
 * content gets the expanded and selected-register states to hand on to RegisterMenuItems.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvotix.officedigitizer.data.model.RegisterEntity

/**
 * Being an extension on ExposedDropdownMenuBoxScope, this must be called inside an
 * ExposedDropdownMenuBox, which supplies menuAnchor and ExposedDropdownMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.EditDocumentDialogFieldContent(
    selectedName: String,
    expanded: MutableState<Boolean>,
    registers: List<RegisterEntity>,
    selectedRegister: MutableState<Long>
) {
    // Typed input is ignored, so the shown text changes only when the caller passes a new
    // selectedName; menuAnchor positions the menu against this field.
    OutlinedTextField(
        value = selectedName,
        onValueChange = { /* Read-only */ },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        label = { Text("Registro") },
        trailingIcon = { ExpandedTrailingIcon(expanded = expanded.value) },
        shape = RoundedCornerShape(14.dp)
    )
    // A dismiss request sets expanded to false, which hides the menu on the next recomposition.
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
        content = {
            RegisterMenuItems(
                registers = registers,
                selectedRegister = selectedRegister,
                expanded = expanded
            )
        }
    )
}
