/*
 * Defines the app's Material 3 theme from a fixed palette, a light and a dark colour scheme built
 * from it, and a rounded shape scale. CnvdPcTheme picks the scheme from darkTheme, which defaults
 * to the system setting, and wraps content in MaterialTheme with those shapes.
 */
package com.jallatec.cnvdpcmobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── App palette ───────────────────────────────────────────────────────────────
// Primary accent: green
val PcGreen       = Color(0xFF15803D)
val PcGreenDark   = Color(0xFF166534)
val PcGreenDeep   = Color(0xFF14532D)
val PcGreenLight  = Color(0xFFDCFCE7)

// Page background and status colours
val PcBg          = Color(0xFFF8FAFC)
val PcDanger      = Color(0xFFDC2626)
val PcDangerLight = Color(0xFFFEE2E2)
val PcWarning     = Color(0xFFD97706)
val PcWarningLight= Color(0xFFFEF3C7)

// Slate scale
val PcSlate900 = Color(0xFF0F172A)
val PcSlate600 = Color(0xFF475569)
val PcSlate300 = Color(0xFFCBD5E1)
val PcSlate100 = Color(0xFFF1F5F9)

/**
 * The green accent maps to primary, the slate scale to secondary and neutral roles, and amber to
 * tertiary; any role not named here keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary              = PcGreen,
    onPrimary            = Color.White,
    primaryContainer     = PcGreenLight,
    onPrimaryContainer   = PcGreenDeep,
    secondary            = PcSlate600,
    onSecondary          = Color.White,
    secondaryContainer   = PcSlate100,
    onSecondaryContainer = PcSlate900,
    tertiary             = PcWarning,
    tertiaryContainer    = PcWarningLight,
    background           = PcBg,
    onBackground         = PcSlate900,
    surface              = Color.White,
    onSurface            = PcSlate900,
    surfaceVariant       = PcSlate100,
    onSurfaceVariant     = PcSlate600,
    error                = PcDanger,
    errorContainer       = PcDangerLight,
    onErrorContainer     = PcDanger,
    outline              = PcSlate300,
    outlineVariant       = PcSlate100,
)

/**
 * Only the primary roles, background, surface, surfaceVariant and error are set; secondary,
 * tertiary, outline and the on-colours for background and surface fall back to darkColorScheme
 * defaults, not the palette.
 */
private val DarkColors = darkColorScheme(
    primary              = Color(0xFF4ADE80),
    onPrimary            = PcSlate900,
    primaryContainer     = PcGreenDark,
    onPrimaryContainer   = PcGreenLight,
    background           = PcSlate900,
    surface              = Color(0xFF1E293B),
    surfaceVariant       = Color(0xFF334155),
    error                = Color(0xFFF87171),
)

/**
 * Corner radii grow from 6 dp to 28 dp across the five Material size slots, and each component
 * takes the rounding of the slot it uses.
 */
private val PcShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small      = RoundedCornerShape(10.dp),
    medium     = RoundedCornerShape(14.dp),
    large      = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun CnvdPcTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // A caller can force a scheme: passing darkTheme = false shows LightColors even when the
    // system is dark.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes      = PcShapes,
        content     = content,
    )
}
