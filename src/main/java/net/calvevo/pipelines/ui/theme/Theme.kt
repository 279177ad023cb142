/*
 * Defines the app's Material 3 theme. Two color schemes are built once from the Dark* and Light*
 * constants, and PipelinesTheme picks one of them. pipelinesText derives named text styles from
 * whatever MaterialTheme is current, so components that call it inside PipelinesTheme get styles
 * that match the chosen scheme.
 */
package net.calvevo.pipelines.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * Built once, when the file's values are first initialised. Any role not passed here keeps
 * darkColorScheme's default.
 */
private val DarkColors = darkColorScheme(
    primary = DarkPrimary, onPrimary = DarkOnPrimary,
    primaryContainer = DarkPrimaryContainer, onPrimaryContainer = DarkOnPrimaryContainer,
    secondary = DarkSecondary, onSecondary = DarkOnSecondary,
    secondaryContainer = DarkSecondaryContainer, onSecondaryContainer = DarkOnSecondaryContainer,
    tertiary = DarkTertiary, onTertiary = DarkOnTertiary,
    tertiaryContainer = DarkTertiaryContainer, onTertiaryContainer = DarkOnTertiaryContainer,
    error = DarkError, onError = DarkOnError,
    errorContainer = DarkErrorContainer, onErrorContainer = DarkOnErrorContainer,
    background = DarkBackground, onBackground = DarkOnBackground,
    surface = DarkSurface, onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant, onSurfaceVariant = DarkOnSurfaceVariant,
    outline = DarkOutline, outlineVariant = DarkOutlineVariant,
    inverseSurface = DarkInverseSurface, inverseOnSurface = DarkInverseOnSurface, scrim = DarkScrim,
    surfaceContainerLowest = DarkSurfaceContainerLowest, surfaceContainerLow = DarkSurfaceContainerLow,
    surfaceContainer = DarkSurfaceContainer, surfaceContainerHigh = DarkSurfaceContainerHigh,
    surfaceContainerHighest = DarkSurfaceContainerHighest,
)

/**
 * Sets the same roles as DarkColors, using the Light* values. A role set in only one of the two
 * schemes leaves the other scheme on the library default.
 */
private val LightColors = lightColorScheme(
    primary = LightPrimary, onPrimary = LightOnPrimary,
    primaryContainer = LightPrimaryContainer, onPrimaryContainer = LightOnPrimaryContainer,
    secondary = LightSecondary, onSecondary = LightOnSecondary,
    secondaryContainer = LightSecondaryContainer, onSecondaryContainer = LightOnSecondaryContainer,
    tertiary = LightTertiary, onTertiary = LightOnTertiary,
    tertiaryContainer = LightTertiaryContainer, onTertiaryContainer = LightOnTertiaryContainer,
    error = LightError, onError = LightOnError,
    errorContainer = LightErrorContainer, onErrorContainer = LightOnErrorContainer,
    background = LightBackground, onBackground = LightOnBackground,
    surface = LightSurface, onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant, onSurfaceVariant = LightOnSurfaceVariant,
    outline = LightOutline, outlineVariant = LightOutlineVariant,
    inverseSurface = LightInverseSurface, inverseOnSurface = LightInverseOnSurface, scrim = LightScrim,
    surfaceContainerLowest = LightSurfaceContainerLowest, surfaceContainerLow = LightSurfaceContainerLow,
    surfaceContainer = LightSurfaceContainer, surfaceContainerHigh = LightSurfaceContainerHigh,
    surfaceContainerHighest = LightSurfaceContainerHighest,
)

/** The app theme: the light or dark scheme from Color.kt, following the system setting. */
@Composable
fun PipelinesTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // darkTheme defaults to the system setting, which is read on composition, so changing the
    // system mode swaps schemes. Callers such as previews can pass it explicitly.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}

/** The app's text styles, derived from the current Material typography. */
@Composable
fun pipelinesText(): PipelinesTextStyles {
    // Reads the current theme, so outside PipelinesTheme it yields MaterialTheme's default
    // typography and colors. Each call builds a new PipelinesTextStyles.
    val type = MaterialTheme.typography
    // Only meta gets this color. The other styles leave color unset and take the surrounding
    // content color, for example onErrorContainer inside ConnectionBanner.
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    // mono copies bodySmall and swaps only the font family, so it keeps bodySmall's size and line
    // height.
    return PipelinesTextStyles(
        screenTitle = type.headlineSmall,
        sectionHeader = type.titleSmall,
        cardTitle = type.titleMedium,
        meta = type.bodySmall.copy(color = variant),
        body = type.bodyMedium,
        label = type.labelMedium,
        mono = type.bodySmall.copy(fontFamily = FontFamily.Monospace),
    )
}
