/*
 * Serializable catalog pairing design and color lists; absent lists deserialize as empty.
 */
package com.obnelor.hotspot.data

import kotlinx.serialization.Serializable

@Serializable
data class PortalCatalog(
    val designs: List<PortalDesign> = emptyList(),
    val colors: List<PortalColor> = emptyList(),
)
