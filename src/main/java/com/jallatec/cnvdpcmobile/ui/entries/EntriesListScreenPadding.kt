/*
 * Wraps the entries screen's content in a pull-to-refresh container and applies the scaffold's
 * inner padding. A pull calls syncNow and sets the shared isRefreshing flag. EntriesListContent
 * receives the same flag and clears it after a delay, so the indicator shown here follows that
 * flag alone.
 */
package com.jallatec.cnvdpcmobile.ui.entries

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class EntriesListScreenPadding(
    private val viewModel: EntriesListViewModel,
    private val context: Context,
    private val isRefreshing: MutableState<Boolean>,
    private val uiState: State<EntriesListUiState>,
    private val onEditExpense: (String) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Remembered per viewModel and context so the refresh lambda keeps the same identity
        // across recompositions.
        val onRefresh = remember(viewModel, context) {
            {
                viewModel.syncNow(context)
                isRefreshing.value = true
            }
        }

        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // A new EntriesListContent is built on every recomposition and invoked right away with
            // this box's scope.
            EntriesListContent(uiState, viewModel, context, onEditExpense, isRefreshing)(this)
        }
    }
}
