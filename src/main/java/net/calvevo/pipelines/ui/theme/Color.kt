/*
 * Declares top-level colour constants for two parallel palettes, one dark and one light. Both hold
 * the same set of Material 3 role slots, so each Dark slot has a Light counterpart with the same
 * suffix. Each value is a Compose Color built from a 0xAARRGGBB literal whose alpha byte is FF, so
 * every colour is fully opaque.
 */
package net.calvevo.pipelines.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette — M3 tonal slots.

val DarkPrimary: Color = Color(0xFF6FD3B8)
val DarkOnPrimary: Color = Color(0xFF00382E)
val DarkPrimaryContainer: Color = Color(0xFF005143)
val DarkOnPrimaryContainer: Color = Color(0xFF8BF0D4)

val DarkSecondary: Color = Color(0xFF7FC8D8)
val DarkOnSecondary: Color = Color(0xFF00363F)
val DarkSecondaryContainer: Color = Color(0xFF064E5A)
val DarkOnSecondaryContainer: Color = Color(0xFFA9E9F5)

val DarkTertiary: Color = Color(0xFFF2C879)
val DarkOnTertiary: Color = Color(0xFF3F2E00)
val DarkTertiaryContainer: Color = Color(0xFF5B4300)
val DarkOnTertiaryContainer: Color = Color(0xFFFFE0A3)

val DarkError: Color = Color(0xFFFFB4AB)
val DarkOnError: Color = Color(0xFF690005)
val DarkErrorContainer: Color = Color(0xFF93000A)
val DarkOnErrorContainer: Color = Color(0xFFFFDAD6)

/**
 * Background and surface share one value here, and their "on" colours share another, so content
 * colours read the same on either role.
 */
val DarkBackground: Color = Color(0xFF0E1513)
val DarkOnBackground: Color = Color(0xFFDEE4E1)
val DarkSurface: Color = Color(0xFF0E1513)
val DarkOnSurface: Color = Color(0xFFDEE4E1)

val DarkSurfaceVariant: Color = Color(0xFF3F4946)
val DarkOnSurfaceVariant: Color = Color(0xFFBEC9C5)
val DarkOutline: Color = Color(0xFF889391)
/**
 * Outline variant reuses the surface variant value.
 */
val DarkOutlineVariant: Color = Color(0xFF3F4946)
/**
 * Inverse surface reuses the on-surface value, flipping the pairing for elements drawn in the
 * opposite tone.
 */
val DarkInverseSurface: Color = Color(0xFFDEE4E1)
val DarkInverseOnSurface: Color = Color(0xFF2B3230)
val DarkScrim: Color = Color(0xFF000000)

/**
 * Container tones step from lowest to highest and get lighter as the level rises in this dark
 * ramp.
 */
val DarkSurfaceContainerLowest: Color = Color(0xFF090F0E)
val DarkSurfaceContainerLow: Color = Color(0xFF161D1B)
val DarkSurfaceContainer: Color = Color(0xFF1A211F)
val DarkSurfaceContainerHigh: Color = Color(0xFF252C2A)
val DarkSurfaceContainerHighest: Color = Color(0xFF2F3634)

// Light palette — M3 tonal slots.

val LightPrimary: Color = Color(0xFF006B5B)
val LightOnPrimary: Color = Color(0xFFFFFFFF)
val LightPrimaryContainer: Color = Color(0xFF74F8DD)
val LightOnPrimaryContainer: Color = Color(0xFF00201A)

val LightSecondary: Color = Color(0xFF4A6368)
val LightOnSecondary: Color = Color(0xFFFFFFFF)
val LightSecondaryContainer: Color = Color(0xFFCCE8EF)
val LightOnSecondaryContainer: Color = Color(0xFF051F23)

val LightTertiary: Color = Color(0xFF7A5900)
val LightOnTertiary: Color = Color(0xFFFFFFFF)
val LightTertiaryContainer: Color = Color(0xFFFFDF9E)
val LightOnTertiaryContainer: Color = Color(0xFF261A00)

val LightError: Color = Color(0xFFBA1A1A)
val LightOnError: Color = Color(0xFFFFFFFF)
val LightErrorContainer: Color = Color(0xFFFFDAD6)
val LightOnErrorContainer: Color = Color(0xFF410002)

val LightBackground: Color = Color(0xFFF5FBF8)
val LightOnBackground: Color = Color(0xFF171D1B)
val LightSurface: Color = Color(0xFFF5FBF8)
val LightOnSurface: Color = Color(0xFF171D1B)

val LightSurfaceVariant: Color = Color(0xFFDAE5E1)
/**
 * Same value as DarkSurfaceVariant; LightOutlineVariant likewise matches DarkOnSurfaceVariant.
 */
val LightOnSurfaceVariant: Color = Color(0xFF3F4946)
val LightOutline: Color = Color(0xFF6F7976)
val LightOutlineVariant: Color = Color(0xFFBEC9C5)
/**
 * Same value as DarkInverseOnSurface.
 */
val LightInverseSurface: Color = Color(0xFF2B3230)
val LightInverseOnSurface: Color = Color(0xFFECF2EF)
val LightScrim: Color = Color(0xFF000000)

/**
 * In the light ramp the order reverses: lowest is pure white and each higher level is darker.
 */
val LightSurfaceContainerLowest: Color = Color(0xFFFFFFFF)
val LightSurfaceContainerLow: Color = Color(0xFFEFF5F2)
val LightSurfaceContainer: Color = Color(0xFFE9EFEC)
val LightSurfaceContainerHigh: Color = Color(0xFFE3EAE7)
val LightSurfaceContainerHighest: Color = Color(0xFFDDE4E1)
