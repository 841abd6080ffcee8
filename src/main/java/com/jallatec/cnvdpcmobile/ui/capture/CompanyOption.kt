/*
 * Pairs an id with a display name for the company, category and location pickers.
 */
package com.jallatec.cnvdpcmobile.ui.capture

data class CompanyOption(val id: Int, val name: String)
