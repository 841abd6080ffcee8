/*
 * Builds the form for capturing a new expense or editing a stored one: a photo from camera or
 * gallery, title, amount, three searchable pickers and the device location. Everything shown comes
 * from CaptureViewModel's state, and every edit goes back through one of its handlers. The screen
 * keeps no form data of its own except each picker's open or closed flag. On entry it asks for
 * location permission and then tells the ViewModel the screen was entered. When the state reports
 * saved, it hands control back through onSaved.
 */
package com.jallatec.cnvdpcmobile.ui.capture

import android.Manifest
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jallatec.cnvdpcmobile.ui.common.rememberCameraCaptureLauncher
import com.jallatec.cnvdpcmobile.ui.common.rememberGalleryPickerLauncher
import java.util.Locale
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** New expense when uuid is null; otherwise the stored entry with that uuid, edited. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureScreen(onBack: () -> Unit, onSaved: () -> Unit, uuid: String? = null) {
    // The uuid argument is passed to Koin as a ViewModel parameter. Whether the form is new or an
    // edit comes back as state.isEditMode, which picks the title bar text.
    val viewModel: CaptureViewModel = koinViewModel { parametersOf(uuid) }
    val state by viewModel.state.collectAsState()
    // Camera and gallery results both go to onPhotoCaptured, so the two buttons differ only in
    // where the picture comes from.
    val takePhoto = rememberCameraCaptureLauncher(viewModel::onPhotoCaptured)
    val pickPhoto = rememberGalleryPickerLauncher(viewModel::onPhotoCaptured)
    // The location is read (or found unavailable) only once the permission has been answered.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { viewModel.onScreenEntered() }

    // Keyed on Unit, this asks for fine and coarse location once when the screen enters
    // composition. The callback above runs on any answer, granted or denied.
    LaunchedEffect(Unit) {
        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // Keyed on saved, so onSaved fires when the flag becomes true, not on every recomposition.
    LaunchedEffect(state.saved) {
        if (state.saved) onSaved()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (state.isEditMode) "Edit expense" else "New expense") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Decoding runs only when the path changes, not on each recomposition. A missing or
            // unreadable file makes decodeFile return null, and no preview is drawn.
            val photo = remember(state.photoLocalPath) {
                state.photoLocalPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
            }
            if (photo != null) {
                Image(
                    photo,
                    contentDescription = "Photo preview",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = takePhoto) { Text("Take photo") }
                OutlinedButton(onClick = pickPhoto) { Text("Choose photo") }
            }
            OutlinedTextField(
                value = state.title,
                onValueChange = viewModel::onTitleChange,
                label = { Text("Title") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Amount stays text in state. The decimal keyboard is only a hint and does not stop
            // other characters from being typed or pasted.
            OutlinedTextField(
                value = state.amount,
                onValueChange = viewModel::onAmountChange,
                label = { Text("Amount") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // All three pickers share one composable and one option type, CompanyOption. Each
            // passes its own query, list, and query, select and clear handlers.
            PickerField("Category", state.categoryQuery, state.categories,
                viewModel::onCategoryQueryChange, viewModel::onCategorySelected, viewModel::onCategoryCleared)
            PickerField("Company", state.companyQuery, state.companies,
                viewModel::onCompanyQueryChange, viewModel::onCompanySelected, viewModel::onCompanyCleared)
            PickerField("Location", state.locationQuery, state.locations,
                viewModel::onLocationQueryChange, viewModel::onLocationSelected, viewModel::onLocationCleared)
            // Locale.US keeps a dot as the decimal mark whatever the device language. For example,
            // lat 1.5, lng 2.25 and accuracy 12.6 print "Location: 1.50000, 2.25000 (±13 m)".
            Text(
                when (val loc = state.locationState) {
                    LocationState.Locating -> "Getting location…"
                    is LocationState.Found -> String.format(
                        Locale.US, "Location: %.5f, %.5f (±%.0f m)", loc.lat, loc.lng, loc.accuracyM,
                    )
                    LocationState.Unavailable -> "Location unavailable"
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // Missing items are joined with the default ", " separator, so two names A and B read
            // "Still missing: A, B".
            if (state.missing.isNotEmpty()) {
                Text("Still missing: " + state.missing.joinToString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.loading) CircularProgressIndicator()
            Button(onClick = viewModel::save, enabled = state.canSave, modifier = Modifier.fillMaxWidth()) {
                Text("Save")
            }
        }
    }
}

/** A text field that filters its options as the driver types, with the matches as its menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerField(
    label: String,
    query: String,
    options: List<CompanyOption>,
    onQueryChange: (String) -> Unit,
    onSelect: (CompanyOption) -> Unit,
    onClear: () -> Unit,
) {
    // The open flag is remembered per field and kept out of the ViewModel, so each picker opens
    // and closes on its own.
    val expanded = remember { mutableStateOf(false) }
    // Recomputed on every recomposition: the trimmed query must appear somewhere in the name,
    // ignoring case. For example, " paz" keeps "La Paz". An empty query keeps every option,
    // because every name contains "".
    val filtered = options.filter { it.name.contains(query.trim(), ignoreCase = true) }
    // Taps on the anchor field toggle the menu through onExpandedChange.
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        // Typing both reports the new query and opens the menu, so matches appear as soon as the
        // driver types. The PrimaryEditable anchor below lets the field anchor the menu and still
        // take keyboard input.
        OutlinedTextField(
            value = query,
            onValueChange = {
                onQueryChange(it)
                expanded.value = true
            },
            label = { Text(label) },
            singleLine = true,
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // With text present, the trailing icon clears the choice through onClear. With
                    // an empty query it shows the dropdown arrow instead.
                    IconButton(onClick = onClear) { Icon(Icons.Filled.Clear, contentDescription = "Clear $label") }
                } else {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
                }
            },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
                .fillMaxWidth(),
        )
        // The menu shows only when it is open and something matches, so no empty popup appears.
        // The expanded flag itself stays true, so the menu returns as soon as the query matches
        // again.
        ExposedDropdownMenu(expanded = expanded.value && filtered.isNotEmpty(), onDismissRequest = { expanded.value = false }) {
            // The menu content gets only the filtered matches, the select handler and the same
            // expanded state the box uses.
            PickerFieldMenuContent(filtered, onSelect, expanded)
        }
    }
}

@Composable
fun pickerOptionLabel(option: CompanyOption) {
    Text(option.name)
}
