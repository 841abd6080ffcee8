package com.jallatec.cnvdpcmobile.ui.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the capture screen still asks for before Save is enabled. */
class CaptureUiStateTest {
    private val fuel = listOf(CompanyOption(1, "Fuel"))

    @Test
    fun missing_flagsUnparsableOrZeroAmount_andOnlyLoadedPickLists() {
        assertEquals(listOf("Title", "Amount"), CaptureUiState(amount = "abc").missing)
        assertEquals(listOf("Amount"), CaptureUiState(title = "Fuel", amount = "0").missing)
        assertEquals(
            listOf("Category", "Company", "Location"),
            CaptureUiState(title = "Fuel", amount = "5", categories = fuel, companies = fuel, locations = fuel).missing,
        )
    }

    @Test
    fun canSave_needsPhotoAsWellAsEveryField() {
        val complete = CaptureUiState(title = "Fuel", amount = "5", categories = fuel, selectedCategoryId = 1)
        assertFalse(complete.canSave)
        assertTrue(complete.copy(photoLocalPath = "/p.jpg").canSave)
    }
}
