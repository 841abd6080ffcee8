/*
 * Frames the expense list with a top bar and a button to start a new capture. The top bar shows
 * the employee's name and pending count, with sync-log and log-out actions. The list body is
 * composed by EntriesListScreenPadding inside the Scaffold's inner padding. Logging out goes
 * through the ViewModel, and the screen leaves only once its state reports loggedOut.
 */
package com.jallatec.cnvdpcmobile.ui.entries

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.koin.compose.viewmodel.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntriesListScreen(
    onNewCapture: () -> Unit,
    onEditEntry: (String) -> Unit,
    onOpenSyncLog: () -> Unit,
    onLogout: () -> Unit,
    viewModel: EntriesListViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    // Collected without delegation, so state is read as uiState.value here and the State object is
    // handed down whole.
    val uiState = viewModel.state.collectAsState()
    // The refresh flag lives at this level, survives recompositions and is passed to the list
    // body.
    val isRefreshing = remember { mutableStateOf(false) }

    // Navigates away only when the ViewModel reports loggedOut. The log-out button below just
    // calls viewModel.logout.
    LaunchedEffect(uiState.value.loggedOut) {
        if (uiState.value.loggedOut) onLogout()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to "Expenses" while no employee name is known.
                        Text(uiState.value.employeeName ?: "Expenses")
                        Text(
                            "${uiState.value.pendingCount} pending",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onOpenSyncLog) {
                        Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Sync log")
                    }
                    IconButton(onClick = viewModel::logout) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Log out")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewCapture) {
                Icon(Icons.Filled.Add, contentDescription = "New expense")
            }
        },
    ) { padding ->
        EntriesListScreenPadding(viewModel, context, isRefreshing, uiState, onEditEntry)(padding)
    }
}
