/*
 * Defines two matching sets of opaque Compose colors: one for a light scheme and one for a dark
 * scheme. Both sets cover the same roles: primary, secondary, tertiary, error, their containers,
 * background, surface, surface variant and two outlines. Each of these roles except the outlines
 * has an On partner for content drawn on top of it. The values are internal, so only code in the
 * same module can read them, and nothing here chooses between light and dark.
 */
package com.privovik.vaultlens.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Vault palette ──────────────────────────────────────────────────────────
// Navy primary + emerald secondary + amber tertiary.

internal val VaultNavyPrimaryLight          = Color(0xFF1B365D)
/**
 * Each literal is a 32-bit ARGB value whose leading FF byte makes the color fully opaque, and
 * every color in this file uses that alpha.
 */
internal val VaultOnPrimaryLight            = Color(0xFFFFFFFF)
internal val VaultPrimaryContainerLight     = Color(0xFFD6E3FF)
internal val VaultOnPrimaryContainerLight   = Color(0xFF001B3E)
internal val VaultEmeraldSecondaryLight     = Color(0xFF0E7C5B)
internal val VaultOnSecondaryLight          = Color(0xFFFFFFFF)
internal val VaultSecondaryContainerLight   = Color(0xFFC4F5DF)
internal val VaultOnSecondaryContainerLight = Color(0xFF002116)
internal val VaultAmberTertiaryLight        = Color(0xFFB45309)
internal val VaultOnTertiaryLight           = Color(0xFFFFFFFF)
internal val VaultTertiaryContainerLight    = Color(0xFFFFE5C2)
internal val VaultOnTertiaryContainerLight  = Color(0xFF331400)
internal val VaultCrimsonErrorLight         = Color(0xFFBA1A1A)
internal val VaultOnErrorLight              = Color(0xFFFFFFFF)
internal val VaultErrorContainerLight       = Color(0xFFFFDAD6)
internal val VaultOnErrorContainerLight     = Color(0xFF410002)
internal val VaultBackgroundLight           = Color(0xFFF6F8FB)
/**
 * OnBackground and OnSurface share the value 0xFF111827 in this set, so text looks the same on the
 * background and on surfaces.
 */
internal val VaultOnBackgroundLight         = Color(0xFF111827)
internal val VaultSurfaceLight              = Color(0xFFFFFFFF)
internal val VaultOnSurfaceLight            = Color(0xFF111827)
internal val VaultSurfaceVariantLight       = Color(0xFFE7ECF4)
internal val VaultOnSurfaceVariantLight     = Color(0xFF424B5C)
internal val VaultOutlineLight              = Color(0xFF727C8E)
internal val VaultOutlineVariantLight       = Color(0xFFC4CCD9)

/**
 * The dark set repeats every light role under the same name with a Dark suffix, 24 values in each
 * set.
 */
internal val VaultNavyPrimaryDark           = Color(0xFF7EA8F8)
internal val VaultOnPrimaryDark             = Color(0xFF062A5B)
internal val VaultPrimaryContainerDark      = Color(0xFF173D73)
internal val VaultOnPrimaryContainerDark    = Color(0xFFD9E6FF)
internal val VaultEmeraldSecondaryDark      = Color(0xFF4FD6A3)
internal val VaultOnSecondaryDark           = Color(0xFF003827)
internal val VaultSecondaryContainerDark    = Color(0xFF08523B)
/**
 * This equals VaultSecondaryContainerLight (0xFFC4F5DF); the tertiary and error On-container
 * colors below likewise reuse the light container values 0xFFFFE5C2 and 0xFFFFDAD6.
 */
internal val VaultOnSecondaryContainerDark  = Color(0xFFC4F5DF)
internal val VaultAmberTertiaryDark         = Color(0xFFFBBF24)
internal val VaultOnTertiaryDark            = Color(0xFF452100)
internal val VaultTertiaryContainerDark     = Color(0xFF6B3700)
internal val VaultOnTertiaryContainerDark   = Color(0xFFFFE5C2)
internal val VaultCrimsonErrorDark          = Color(0xFFFFB4AB)
internal val VaultOnErrorDark               = Color(0xFF690005)
internal val VaultErrorContainerDark        = Color(0xFF93000A)
internal val VaultOnErrorContainerDark      = Color(0xFFFFDAD6)
internal val VaultBackgroundDark            = Color(0xFF0C121D)
/**
 * As in the light set, OnBackground and OnSurface share one value, here 0xFFE6ECF5.
 */
internal val VaultOnBackgroundDark          = Color(0xFFE6ECF5)
internal val VaultSurfaceDark               = Color(0xFF131C2B)
internal val VaultOnSurfaceDark             = Color(0xFFE6ECF5)
internal val VaultSurfaceVariantDark        = Color(0xFF1F2B3E)
internal val VaultOnSurfaceVariantDark      = Color(0xFFBAC4D6)
internal val VaultOutlineDark               = Color(0xFF8390A6)
internal val VaultOutlineVariantDark        = Color(0xFF334157)
