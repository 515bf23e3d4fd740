/*
 * Holds one theme's key, name, dark flag, colour values and theme resource.
 */
package com.obnelor.hotspot.ui

data class Palette(
    val key: String, val name: String, val dark: Boolean,
    val bg: Int, val surface: Int, val surface2: Int, val border: Int,
    val text: Int, val muted: Int, val primary: Int, val onPrimary: Int, val themeRes: Int,
)
