/*
 * Emits one dropdown item per picker option. Clicking an item passes that option to onSelect, then
 * sets the caller-owned expanded state to false so the menu closes.
 */
package com.jallatec.cnvdpcmobile.ui.capture

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Dropdown menu items for capture pickers; shows at most the first 150 options. */
@Composable
fun ColumnScope.PickerFieldMenuContent(
    filtered: List<CompanyOption>,
    onSelect: (CompanyOption) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // An empty list renders no items. onSelect runs before expanded is cleared, so the menu is
    // still open while the callback runs.
    filtered.take(150).forEach { option ->
        DropdownMenuItem(
            text = { pickerOptionLabel(option) },
            onClick = {
                onSelect(option)
                expanded.value = false
            },
        )
    }
}
