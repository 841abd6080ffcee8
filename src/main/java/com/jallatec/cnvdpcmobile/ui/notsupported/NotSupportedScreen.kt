/*
 * Screen for accounts whose role the app does not serve, offering only log out. Once the
 * ViewModel's loggedOut flag turns true, it returns through onBack.
 */
package com.jallatec.cnvdpcmobile.ui.notsupported

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun NotSupportedScreen(onBack: () -> Unit, viewModel: NotSupportedViewModel = koinViewModel()) {
    val loggedOut by viewModel.loggedOut.collectAsState()

    // Keyed on loggedOut, so onBack runs when the flag turns true and not on later recompositions.
    LaunchedEffect(loggedOut) {
        if (loggedOut) onBack()
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Account not supported", style = MaterialTheme.typography.titleLarge)
            Text(
                "This app is for drivers. Your account's role is not served here.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // Logging out goes through the ViewModel instead of navigating directly. Leaving the
            // screen waits for the loggedOut flag observed above.
            Button(onClick = viewModel::logout) { Text("Log out") }
        }
    }
}
