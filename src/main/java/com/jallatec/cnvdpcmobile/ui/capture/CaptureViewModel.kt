package com.jallatec.cnvdpcmobile.ui.capture

import kotlin.math.floor

/**
 * 12.0 becomes "12" and 12.5 stays "12.5", avoiding a trailing ".0".
 */
private fun formatAmountForEditing(amount: Double): String =
    if (amount == floor(amount)) amount.toLong().toString() else amount.toString()
