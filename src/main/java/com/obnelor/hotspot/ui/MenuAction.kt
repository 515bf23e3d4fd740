/*
 * Menu entry holding a title, a click callback and an always flag that defaults to false.
 */
package com.obnelor.hotspot.ui

data class MenuAction(val title: String, val always: Boolean = false, val onClick: () -> Unit)
