/*
 * Backs the expense capture screen, both for new entries and for editing a stored one when
 * editUuid is given. One MutableStateFlow of CaptureUiState holds all screen state. In init,
 * collectors copy the cached company, category and location rows into that state, and in edit mode
 * the stored expense is loaded once. onScreenEntered fetches a device location for new entries and
 * refreshes the caches from the PC, which those collectors then pick up. Input handlers update the
 * state, and save writes a pending expense row and queues its upload.
 */
package com.jallatec.cnvdpcmobile.ui.capture

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.data.local.ChoiceDao
import com.jallatec.cnvdpcmobile.data.local.ChoiceEntity
import com.jallatec.cnvdpcmobile.data.local.CompanyDao
import com.jallatec.cnvdpcmobile.data.local.CompanyEntity
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.ExpenseEntity
import com.jallatec.cnvdpcmobile.data.local.SyncStatus
import com.jallatec.cnvdpcmobile.data.remote.PcApiClient
import com.jallatec.cnvdpcmobile.domain.LocationHelper
import com.jallatec.cnvdpcmobile.domain.PhotoCompressor
import com.jallatec.cnvdpcmobile.sync.enqueueImmediateSync
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.UUID
import kotlin.math.floor

class CaptureViewModel(
    private val expenseDao: ExpenseDao,
    private val prefs: AppPreferences,
    private val appContext: Context,
    private val companyDao: CompanyDao,
    private val api: PcApiClient,
    private val choiceDao: ChoiceDao,
    private val editUuid: String? = null,
) : ViewModel() {

    /**
     * Edit mode starts with loading set to true. It becomes false only after init has read the
     * stored row, whether or not that row was found.
     */
    private val _state = MutableStateFlow(CaptureUiState(isEditMode = editUuid != null, loading = editUuid != null))
    val state: StateFlow<CaptureUiState> = _state

    /**
     * Server id of the row being edited. It is copied into the saved entity so an edit keeps its
     * link to the PC record, and stays null for new entries.
     */
    private var editingServerId: Int? = null

    /** Last title we auto-derived from the category, so we can tell whether the user overrode it. */
    private var autoTitle: String = ""

    init {
        // Each collector copies the latest state and replaces only its own list. The collectors
        // keep running for the life of the view model, so later cache refreshes also reach the
        // screen.
        viewModelScope.launch {
            companyDao.observeAll().collect { companies ->
                _state.value = _state.value.copy(companies = companies.map { c -> CompanyOption(c.id, c.name) })
            }
        }
        viewModelScope.launch {
            choiceDao.observe("category").collect { rows ->
                _state.value = _state.value.copy(categories = rows.map { r -> CompanyOption(r.id, r.name) })
            }
        }
        viewModelScope.launch {
            choiceDao.observe("location").collect { rows ->
                _state.value = _state.value.copy(locations = rows.map { r -> CompanyOption(r.id, r.name) })
            }
        }

        if (editUuid != null) {
            viewModelScope.launch {
                val existing = expenseDao.getByUuid(editUuid)
                if (existing == null) {
                    _state.value = _state.value.copy(loading = false, error = "This entry could not be found.")
                    return@launch
                }
                editingServerId = existing.serverId
                // A stored companyId of 0 is read as no company selected. Category and location
                // ids are restored exactly as stored. The amount is reformatted so whole numbers
                // lose their trailing .0.
                _state.value = _state.value.copy(
                    loading = false,
                    photoLocalPath = existing.photoLocalPath,
                    title = existing.title,
                    amount = formatAmountForEditing(existing.amount),
                    companyQuery = existing.companyName.orEmpty(),
                    selectedCompanyId = existing.companyId.takeIf { it != 0 },
                    categoryQuery = existing.categoryName.orEmpty(),
                    selectedCategoryId = existing.categoryId,
                    locationQuery = existing.locationName.orEmpty(),
                    selectedLocationId = existing.locationId,
                    capturedAtEpochMs = existing.capturedAtEpochMs,
                    locationState = if (existing.latitude != null && existing.longitude != null) {
                        // A stored fix with a null accuracy still counts as Found, shown with 0f.
                        // A row missing either coordinate is treated as having no location.
                        LocationState.Found(existing.latitude, existing.longitude, existing.locationAccuracyM ?: 0f)
                    } else {
                        LocationState.Unavailable
                    },
                )
            }
        }
    }

    /** Called when the screen opens — grab a fresh best-effort location (new entries only) + refresh company list. */
    fun onScreenEntered() {
        // Edits keep the location stored with the expense. Only new entries ask for a fresh fix,
        // which replaces the initial Locating state with Found or Unavailable.
        if (!_state.value.isEditMode) {
            viewModelScope.launch {
                val loc = LocationHelper.getBestEffortLocation(appContext)
                _state.value = _state.value.copy(
                    locationState = if (loc != null) LocationState.Found(loc.lat, loc.lng, loc.accuracyM)
                    else LocationState.Unavailable,
                )
            }
        }
        // Both refreshes run on every call, including in edit mode, and both fail silently.
        refreshCompanies()
        // Best effort: update the cached category/location vocabularies from the PC.
        refreshChoices()
    }

    /** Pull the PC's current category + location vocabularies into the local cache. */
    private fun refreshChoices() {
        viewModelScope.launch {
            try {
                val res = api.getLists()
                // An unsuccessful response leaves both caches untouched. A null list leaves only
                // that vocabulary's cache as it was.
                if (!res.success) return@launch
                res.categories?.let { list ->
                    choiceDao.replace("category", list.map { ChoiceEntity("category", it.id, it.name) })
                }
                res.locations?.let { list ->
                    choiceDao.replace("location", list.map { ChoiceEntity("location", it.id, it.name) })
                }
            } catch (_: Exception) {
                // offline — keep whatever's cached.
            }
        }
    }

    fun onCategoryQueryChange(value: String) {
        // Typing drops any selection, so a category counts as chosen only after
        // onCategorySelected. While the list has entries, missing reports Category until then.
        _state.value = _state.value.copy(categoryQuery = value, selectedCategoryId = null)
    }

    /**
     * The driver picked a category from the list. Set it, and — if they haven't already typed or
     * chosen their own title — fill the title with that category name (they can still edit it).
     */
    fun onCategorySelected(option: CompanyOption) {
        val s = _state.value
        // Example: with a blank title, picking Fuel sets both the title and autoTitle to Fuel.
        // Picking Meals next gives title Meals, because the title still equals autoTitle. If the
        // driver had typed Taxi instead, the title stays Taxi and autoTitle is not updated.
        val titleIsAuto = s.title.isBlank() || s.title == autoTitle
        if (titleIsAuto) autoTitle = option.name
        _state.value = s.copy(
            categoryQuery = option.name,
            selectedCategoryId = option.id,
            title = if (titleIsAuto) option.name else s.title,
        )
    }

    /** Clear the category selection only (the title is left as-is). */
    fun onCategoryCleared() {
        // Clear without resetting the title.
        onCategoryQueryChange("")
    }

    fun onLocationQueryChange(value: String) {
        _state.value = _state.value.copy(locationQuery = value, selectedLocationId = null)
    }

    fun onLocationSelected(option: CompanyOption) {
        _state.value = _state.value.copy(locationQuery = option.name, selectedLocationId = option.id)
    }

    fun onLocationCleared() {
        // Same effect as typing an empty query: both the text and the selection are cleared.
        onLocationQueryChange("")
    }

    /** Pull the company list from the PC (keeping the local cache fresh). Silent on failure. */
    private fun refreshCompanies() {
        viewModelScope.launch {
            try {
                val res = api.getCompanies()
                // The cache is replaced only when a successful response carries a list. The
                // observer started in init then updates the screen.
                if (res.success && res.companies != null) {
                    companyDao.replaceAll(res.companies.map { CompanyEntity(it.id, it.name) })
                }
            } catch (_: Exception) {
                // offline — keep whatever's cached.
            }
        }
    }

    fun onPhotoCaptured(uri: Uri) {
        viewModelScope.launch {
            // Compressed photos are written to an expenses folder under the app's private files
            // directory.
            val outputDir = File(appContext.filesDir, "expenses")
            val compressed = try {
                PhotoCompressor.compress(appContext, uri, outputDir)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "Could not process photo: ${e.message}")
                return@launch
            }
            // Only the first successful photo sets the capture time. A retake, or a photo taken in
            // edit mode, keeps the existing time. A success also clears any earlier error.
            _state.value = _state.value.copy(photoLocalPath = compressed.absolutePath, error = null, capturedAtEpochMs = _state.value.capturedAtEpochMs ?: System.currentTimeMillis())
        }
    }

    fun onTitleChange(value: String) {
        _state.value = _state.value.copy(title = value)
    }

    fun onAmountChange(value: String) {
        _state.value = _state.value.copy(amount = value)
    }

    fun onCompanyQueryChange(value: String) {
        // As with the other query handlers, free text clears the selection.
        _state.value = _state.value.copy(companyQuery = value, selectedCompanyId = null)
    }

    fun onCompanySelected(company: CompanyOption) {
        _state.value = _state.value.copy(companyQuery = company.name, selectedCompanyId = company.id)
    }

    fun onCompanyCleared() {
        _state.value = _state.value.copy(companyQuery = "", selectedCompanyId = null)
    }

    /** Persist the expense locally + enqueue sync. */
    fun save() {
        val s = _state.value
        // canSave does not check capturedAtEpochMs, so it is tested here. The state is read once
        // at this point, and edits made while the coroutine runs are not saved.
        if (!s.canSave || s.capturedAtEpochMs == null || s.photoLocalPath == null) return
        viewModelScope.launch {
            // With no current employee, the row is stored with employee id 0.
            val employeeId = prefs.currentEmployeeId() ?: 0
            val loc = s.locationState as? LocationState.Found
            // Coordinates are rounded to four decimal places. For example, 52.123456 becomes
            // 521234.56, rounds to 521235, and gives 52.1235. The same rounded values go into the
            // photo's EXIF and into the stored row.
            val roundedLat = loc?.let { Math.round(it.lat * 10_000.0) / 10_000.0 }
            val roundedLng = loc?.let { Math.round(it.lng * 10_000.0) / 10_000.0 }

            // Only a Found state writes GPS data into the photo. Locating or Unavailable leave the
            // photo unchanged and the stored coordinates null.
            if (roundedLat != null && roundedLng != null) {
                PhotoCompressor.embedGpsExif(File(s.photoLocalPath), roundedLat, roundedLng)
            }

            // Resolve the company name: with a selected company, its listed name, falling back to
            // the trimmed text the driver typed (null when blank); with no selection, null.
            val resolvedCompanyName = if (s.selectedCompanyId != null) {
                // Example: if id 7 is listed as Depot A, the name is Depot A. If id 7 is no longer
                // listed and the typed text is " Depot A ", the trimmed Depot A is used. If the
                // typed text is blank, the name is null.
                s.companies.firstOrNull { it.id == s.selectedCompanyId }?.name
                    ?: s.companyQuery.trim().takeIf { it.isNotBlank() }
            } else {
                null
            }

            val entity = ExpenseEntity(
                localUuid = editUuid ?: UUID.randomUUID().toString(),
                serverId = editingServerId,
                employeeId = employeeId,
                title = s.title.trim(),
                amount = s.amount.toDouble(),
                companyId = s.selectedCompanyId,
                companyName = resolvedCompanyName,
                categoryId = s.selectedCategoryId,
                categoryName = s.categoryQuery.takeIf { s.selectedCategoryId != null },
                locationId = s.selectedLocationId,
                locationName = s.locationQuery.takeIf { s.selectedLocationId != null },
                capturedAtEpochMs = s.capturedAtEpochMs,
                latitude = roundedLat,
                longitude = roundedLng,
                locationAccuracyM = loc?.accuracyM,
                photoLocalPath = s.photoLocalPath,
                syncStatus = SyncStatus.PENDING_UPLOAD,
            )
            expenseDao.upsert(entity)
            // The upload waits for a network connection and replaces any upload already queued for
            // this uuid.
            enqueueImmediateSync(appContext, entity.localUuid)
            // saved becomes true only after the row is written and the upload is queued.
            _state.value = _state.value.copy(saved = true)
        }
    }
}

/**
 * Whole amounts are shown without a decimal part, so 25.0 becomes 25, while 12.5 stays 12.5.
 */
private fun formatAmountForEditing(amount: Double): String =
    if (amount == floor(amount)) amount.toLong().toString() else amount.toString()
