package com.obnelor.hotspot.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuración de cobro: precios por modalidad, planes, número de soporte,
 * tasas de cambio, métodos de pago y notas.
 */
@Serializable
data class BillingConfig(
    val whatsapp: String = "",
    @SerialName("price_first_router") val priceFirstRouter: String = "0",
    @SerialName("price_extra_router") val priceExtraRouter: String = "0",
    @SerialName("price_remote_access") val priceRemoteAccess: String = "0",
    @SerialName("price_pool") val pricePool: String = "0",
    @SerialName("price_radius") val priceRadius: String = "5",
    @SerialName("price_pppoe_block") val pricePppoeBlock: String = "5",
    @SerialName("pppoe_block_size") val pppoeBlockSize: Int = 100,
    @SerialName("price_shop") val priceShop: String = "5",
    val rates: List<ExchangeRate> = emptyList(),
    val methods: List<PayMethod> = emptyList(),
    val notes: String = "",
    val plans: List<PlanTier> = emptyList(),
) {
    /** Devuelve el plan por key; si no existe, el primero o uno "emprendedor" con los precios base. */
    fun plan(key: String): PlanTier =
        plans.find { it.key == key }
            ?: plans.firstOrNull()
            ?: PlanTier("emprendedor", "Emprendedor", priceFirstRouter, priceExtraRouter, priceRemoteAccess, 0)
}
