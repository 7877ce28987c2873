/*
 * Defines the app's light and dark Material colour schemes and a set of extra status colours
 * derived from them. Each palette's semantic colours are computed once from its own scheme.
 * VaultLensTheme picks a light or dark pair by theme mode. It supplies the scheme to MaterialTheme
 * and the matching semantic colours through a composition local. Composables read these through
 * VaultThemeExtras.semantic, which gives the light set when no VaultLensTheme sits above them.
 */
package com.privovik.vaultlens.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.privovik.vaultlens.domain.model.ThemeMode

/**
 * Status colours outside the Material roles: warning takes the amber tertiary family, verified the
 * emerald secondary family.
 */
@Immutable
data class VaultSemanticColors(
    val warningContainer: Color,
    val onWarningContainer: Color,
    val warningAccent: Color,
    val verifiedContainer: Color,
    val onVerifiedContainer: Color,
    val verifiedAccent: Color,
)

/**
 * Roles not named here keep the library's default light values, so roles such as the surface
 * containers are not set by this palette.
 */
private val LightColors = lightColorScheme(
    primary = VaultNavyPrimaryLight,
    onPrimary = VaultOnPrimaryLight,
    primaryContainer = VaultPrimaryContainerLight,
    onPrimaryContainer = VaultOnPrimaryContainerLight,
    secondary = VaultEmeraldSecondaryLight,
    onSecondary = VaultOnSecondaryLight,
    secondaryContainer = VaultSecondaryContainerLight,
    onSecondaryContainer = VaultOnSecondaryContainerLight,
    tertiary = VaultAmberTertiaryLight,
    onTertiary = VaultOnTertiaryLight,
    tertiaryContainer = VaultTertiaryContainerLight,
    onTertiaryContainer = VaultOnTertiaryContainerLight,
    error = VaultCrimsonErrorLight,
    onError = VaultOnErrorLight,
    errorContainer = VaultErrorContainerLight,
    onErrorContainer = VaultOnErrorContainerLight,
    background = VaultBackgroundLight,
    onBackground = VaultOnBackgroundLight,
    surface = VaultSurfaceLight,
    onSurface = VaultOnSurfaceLight,
    surfaceVariant = VaultSurfaceVariantLight,
    onSurfaceVariant = VaultOnSurfaceVariantLight,
    outline = VaultOutlineLight,
    outlineVariant = VaultOutlineVariantLight,
)

/**
 * This mirrors the light palette role for role, so any role added to one scheme needs its
 * counterpart here.
 */
private val DarkColors = darkColorScheme(
    primary = VaultNavyPrimaryDark,
    onPrimary = VaultOnPrimaryDark,
    primaryContainer = VaultPrimaryContainerDark,
    onPrimaryContainer = VaultOnPrimaryContainerDark,
    secondary = VaultEmeraldSecondaryDark,
    onSecondary = VaultOnSecondaryDark,
    secondaryContainer = VaultSecondaryContainerDark,
    onSecondaryContainer = VaultOnSecondaryContainerDark,
    tertiary = VaultAmberTertiaryDark,
    onTertiary = VaultOnTertiaryDark,
    tertiaryContainer = VaultTertiaryContainerDark,
    onTertiaryContainer = VaultOnTertiaryContainerDark,
    error = VaultCrimsonErrorDark,
    onError = VaultOnErrorDark,
    errorContainer = VaultErrorContainerDark,
    onErrorContainer = VaultOnErrorContainerDark,
    background = VaultBackgroundDark,
    onBackground = VaultOnBackgroundDark,
    surface = VaultSurfaceDark,
    onSurface = VaultOnSurfaceDark,
    surfaceVariant = VaultSurfaceVariantDark,
    onSurfaceVariant = VaultOnSurfaceVariantDark,
    outline = VaultOutlineDark,
    outlineVariant = VaultOutlineVariantDark,
)

/**
 * This copies existing roles rather than defining new colours, so changing a tertiary or secondary
 * colour above also changes the warning or verified colours.
 */
private fun ColorScheme.semanticColors() = VaultSemanticColors(
    warningContainer = tertiaryContainer,
    onWarningContainer = onTertiaryContainer,
    warningAccent = tertiary,
    verifiedContainer = secondaryContainer,
    onVerifiedContainer = onSecondaryContainer,
    verifiedAccent = secondary,
)

/**
 * Built once when this file's top-level values initialise, so each semantic set is a fixed
 * instance shared by every theme call.
 */
private val LightSemanticColors = LightColors.semanticColors()
private val DarkSemanticColors = DarkColors.semanticColors()

/**
 * A static local makes any change of the provided value recompose everything beneath the provider.
 * That cost arises only when switching between light and dark, and the default is the light set.
 */
private val LocalVaultSemanticColors = staticCompositionLocalOf { LightSemanticColors }

object VaultThemeExtras {
    val semantic: VaultSemanticColors
        /**
         * The getter only reads a composition local, which is why it can be marked read-only
         * composable.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalVaultSemanticColors.current
}

/**
 * App theme: SYSTEM follows the device's dark setting, LIGHT and DARK force one palette.
 */
@Composable
fun VaultLensTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM is read during composition, so a device dark-mode change recomposes into the other
    // palette.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // The scheme and the semantic colours are both chosen from the same flag, so they always come
    // from the same palette.
    CompositionLocalProvider(
        LocalVaultSemanticColors provides if (dark) DarkSemanticColors else LightSemanticColors
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            content = content,
        )
    }
}
