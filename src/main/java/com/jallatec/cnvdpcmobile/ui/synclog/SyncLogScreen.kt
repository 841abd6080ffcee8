/*
 * Lists the upload attempts collected from SyncLogViewModel. Each row shows the expense title
 * recorded with the attempt, when it was tried, whether it succeeded and any message. When there
 * are no attempts, a placeholder is shown instead.
 */
package com.jallatec.cnvdpcmobile.ui.synclog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallatec.cnvdpcmobile.ui.theme.PcGreen
import java.text.DateFormat
import java.util.Date
import org.koin.compose.viewmodel.koinViewModel

/** The recent upload attempts, newest first as SyncLogDao returns them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncLogScreen(onBack: () -> Unit, viewModel: SyncLogViewModel = koinViewModel()) {
    val entries by viewModel.entries.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sync log") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        if (entries.isEmpty()) {
            // With no entries, a centered note fills the space instead of an empty list.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No sync attempts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
                // Keying rows by id keeps each row's identity stable as the list changes.
                items(entries, key = { it.id }) { entry ->
                    Column(Modifier.padding(vertical = 8.dp)) {
                        Text(entry.expenseTitleSnapshot, style = MaterialTheme.typography.titleSmall)
                        // The attempt time uses the device's default locale with medium date and
                        // time styles, followed by the outcome, e.g. "<date time> · Failed". The
                        // outcome also sets the colour.
                        Text(
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                                .format(Date(entry.attemptedAtEpochMs)) +
                                if (entry.success) " · Uploaded" else " · Failed",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (entry.success) PcGreen else MaterialTheme.colorScheme.error,
                        )
                        // A message line is added only when the attempt carries one.
                        entry.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    // A divider follows every entry, the last one included.
                    HorizontalDivider()
                }
            }
        }
    }
}
