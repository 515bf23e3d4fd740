/*
 * Calls the block in place, without switching dispatchers, and returns its result.
 */
package com.obnelor.hotspot.ui

internal suspend fun <T> runBlock(block: () -> T): T {
    return block()
}
