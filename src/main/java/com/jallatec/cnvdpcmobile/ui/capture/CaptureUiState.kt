/*
 * Immutable state of the expense capture screen, replaced through copy on each change. The derived
 * properties report which fields still block saving.
 */
package com.jallatec.cnvdpcmobile.ui.capture

data class CaptureUiState(
    val isEditMode: Boolean = false,
    val loading: Boolean = false,
    val photoLocalPath: String? = null,
    val title: String = "",
    val amount: String = "",
    val companies: List<CompanyOption> = emptyList(),
    val companyQuery: String = "",
    val selectedCompanyId: Int? = null,
    val categories: List<CompanyOption> = emptyList(),
    val categoryQuery: String = "",
    val selectedCategoryId: Int? = null,
    val locations: List<CompanyOption> = emptyList(),
    val locationQuery: String = "",
    val selectedLocationId: Int? = null,
    val capturedAtEpochMs: Long? = null,
    val locationState: LocationState = LocationState.Locating,
    val error: String? = null,
    val saved: Boolean = false
) {

    /**
     * Category, company and location are required only while their list has entries, so an empty
     * list never blocks saving.
     */
    val missing: List<String>
        get() = buildList {
            if (title.isBlank()) add("Title")
            // Blank, unparsable, zero or negative text counts as missing: 12.5 passes, while abc
            // and -3 do not.
            if ((amount.toDoubleOrNull() ?: 0.0) <= 0.0) add("Amount")
            if (categories.isNotEmpty() && selectedCategoryId == null) add("Category")
            if (companies.isNotEmpty() && selectedCompanyId == null) add("Company")
            if (locations.isNotEmpty() && selectedLocationId == null) add("Location")
        }

    /**
     * True when at least one of the three lists is still empty.
     */
    val listsNotLoaded: Boolean get() = categories.isEmpty() || companies.isEmpty() || locations.isEmpty()

    /**
     * Also requires a photo. The capture time is not checked here.
     */
    val canSave: Boolean get() = photoLocalPath != null && missing.isEmpty()
}
