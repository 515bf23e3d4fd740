package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlanTier(
    val key: String = "emprendedor",
    val name: String = "",
    @SerialName("price_first_router") val priceFirstRouter: String = "0",
    // Tarifa por cada MikroTik adicional.
    @SerialName("price_extra_router") val priceExtraRouter: String = "0",
    @SerialName("price_remote_access") val priceRemoteAccess: String = "0",
    @SerialName("vouchers_per_router") val vouchersPerRouter: Int = 0,
) {
    /**
     * A blank name falls back to the capitalized key, e.g. "emprendedor" gives "Emprendedor".
     */
    val label: String get() = name.ifBlank { nameOf(key) }

    // Precio 0 (o no numérico) = acceso remoto incluido en el plan.
    val remoteIncluded: Boolean get() = (priceRemoteAccess.toDoubleOrNull() ?: 0.0) == 0.0

    // 0 o menos = fichas sin límite.
    val vouchersText: String
        get() = if (vouchersPerRouter > 0) "$vouchersPerRouter fichas por MikroTik al mes"
                else "Fichas sin límite"

    companion object {
        /**
         * Only the first character is uppercased; the rest stays as given, and an empty key stays
         * empty.
         */
        fun nameOf(key: String): String =
            key.replaceFirstChar { it.uppercase() }
    }
}
