/*
 * Shows the entries list body: a centered empty-state message when the UI state has no entries,
 * otherwise a lazy list with one ExpenseItem row per entry. The class is built with its
 * dependencies and then called like a function with the surrounding BoxScope. It also owns the
 * timed reset of the shared isRefreshing flag, which the caller sets to true when a sync starts.
 */
package com.jallatec.cnvdpcmobile.ui.entries

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

internal class EntriesListContent(
    private val uiState: State<EntriesListUiState>,
    private val viewModel: EntriesListViewModel,
    private val context: Context,
    private val onEditExpense: (String) -> Unit,
    private val isRefreshing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // Clears the refresh indicator a short while after a sync was started.
        LaunchedEffect(isRefreshing.value) {
            // The effect is keyed on the flag, so it restarts each time the flag changes. The
            // false case returns at once, so clearing the flag does not schedule another reset.
            if (!isRefreshing.value) return@LaunchedEffect
            // The reset depends only on time: the flag goes false after 1.5 s whether or not the
            // sync has finished, because nothing here waits on it.
            delay(1_500)
            isRefreshing.value = false
        }
        if (uiState.value.entries.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "No expenses yet",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Tap + to log your first field expense.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
            ) {
                // Keying rows by localUuid keeps each row's composable state attached to its own
                // entry when entries are added, removed or reordered.
                items(uiState.value.entries, key = { it.localUuid }) { entry ->
                    ExpenseItem(entry, viewModel, context, onEditExpense)
                }
            }
        }
    }
}
