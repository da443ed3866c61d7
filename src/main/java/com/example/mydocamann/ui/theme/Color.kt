/*
 * Defines two parallel groups of top-level Compose Color constants, one prefixed light and one
 * dark, using the same role suffixes in the same order so each light value has a dark counterpart.
 * Every value is a packed 0xAARRGGBB literal whose leading FF byte makes it fully opaque; nothing
 * here holds state or needs a call order.
 */
package com.example.mydocamann.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads each literal as alpha, red, green and blue bytes, so 0xFF003366 gives alpha
 * 0xFF, red 0x00, green 0x33 and blue 0x66.
 */
val md_theme_light_primary = Color(0xFF003366)
val md_theme_light_onPrimary = Color(0xFFFFFFFF)
/**
 * primaryContainer and surfaceTint repeat primary's literal as separate constants, so editing
 * primary leaves them unchanged unless each is edited too.
 */
val md_theme_light_primaryContainer = Color(0xFF003366)
val md_theme_light_onPrimaryContainer = Color(0xFFFFFFFF)
val md_theme_light_secondary = Color(0xFF004C99)
val md_theme_light_onSecondary = Color(0xFFFFFFFF)
val md_theme_light_secondaryContainer = Color(0xFFD0E4FF)
val md_theme_light_onSecondaryContainer = Color(0xFF001D36)
val md_theme_light_tertiary = Color(0xFF0066CC)
val md_theme_light_onTertiary = Color(0xFFFFFFFF)
val md_theme_light_tertiaryContainer = Color(0xFFCCE5FF)
val md_theme_light_onTertiaryContainer = Color(0xFF001E33)
val md_theme_light_error = Color(0xFFB3261E)
val md_theme_light_onError = Color(0xFFFFFFFF)
val md_theme_light_errorContainer = Color(0xFFF9DEDC)
val md_theme_light_onErrorContainer = Color(0xFF410E0B)
/**
 * background and surface hold the same literal, as do onBackground and onSurface.
 */
val md_theme_light_background = Color(0xFFFAFDFD)
val md_theme_light_onBackground = Color(0xFF191C1D)
val md_theme_light_surface = Color(0xFFFAFDFD)
val md_theme_light_onSurface = Color(0xFF191C1D)
val md_theme_light_surfaceVariant = Color(0xFFDFE2EB)
val md_theme_light_onSurfaceVariant = Color(0xFF43474E)
val md_theme_light_outline = Color(0xFF73777F)
val md_theme_light_inverseOnSurface = Color(0xFFF0F1F1)
val md_theme_light_inverseSurface = Color(0xFF2E3132)
/**
 * This value equals dark primary, and dark inversePrimary equals light primary, so the two groups
 * swap these values.
 */
val md_theme_light_inversePrimary = Color(0xFF98CBFF)
val md_theme_light_surfaceTint = Color(0xFF003366)
val md_theme_light_outlineVariant = Color(0xFFC3C7CF)
val md_theme_light_scrim = Color(0xFF000000)

val md_theme_dark_primary = Color(0xFF98CBFF)
val md_theme_dark_onPrimary = Color(0xFF003355)
val md_theme_dark_primaryContainer = Color(0xFF004A77)
val md_theme_dark_onPrimaryContainer = Color(0xFFCDE5FF)
val md_theme_dark_secondary = Color(0xFF9BCCFF)
val md_theme_dark_onSecondary = Color(0xFF003355)
val md_theme_dark_secondaryContainer = Color(0xFF004A77)
val md_theme_dark_onSecondaryContainer = Color(0xFFD0E4FF)
val md_theme_dark_tertiary = Color(0xFF99CBFF)
val md_theme_dark_onTertiary = Color(0xFF003355)
val md_theme_dark_tertiaryContainer = Color(0xFF004A77)
val md_theme_dark_onTertiaryContainer = Color(0xFFCCE5FF)
val md_theme_dark_error = Color(0xFFF2B8B5)
val md_theme_dark_onError = Color(0xFF601410)
val md_theme_dark_errorContainer = Color(0xFF8C1D18)
val md_theme_dark_onErrorContainer = Color(0xFFF9DEDC)
val md_theme_dark_background = Color(0xFF191C1D)
val md_theme_dark_onBackground = Color(0xFFE2E2E3)
val md_theme_dark_surface = Color(0xFF191C1D)
val md_theme_dark_onSurface = Color(0xFFE2E2E3)
val md_theme_dark_surfaceVariant = Color(0xFF43474E)
val md_theme_dark_onSurfaceVariant = Color(0xFFC3C7CF)
val md_theme_dark_outline = Color(0xFF8D9199)
/**
 * inverseOnSurface and inverseSurface reuse this group's background and onBackground literals,
 * swapped.
 */
val md_theme_dark_inverseOnSurface = Color(0xFF191C1D)
val md_theme_dark_inverseSurface = Color(0xFFE2E2E3)
val md_theme_dark_inversePrimary = Color(0xFF003366)
val md_theme_dark_surfaceTint = Color(0xFF98CBFF)
val md_theme_dark_outlineVariant = Color(0xFF43474E)
val md_theme_dark_scrim = Color(0xFF000000)

// Additional colors for custom components
val FilterOrange = Color(0xFFFF9800)
