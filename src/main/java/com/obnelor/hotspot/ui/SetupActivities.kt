/*
 * Lists the VPN choices offered for setup, each with a key, a label and a short description.
 */
package com.obnelor.hotspot.ui

internal val VPN_OPTIONS = listOf(
    VpnOption("wireguard", "WireGuard (recomendado)", "Más rápido y seguro. Requiere RouterOS 7."),
    VpnOption("sstp", "SSTP", "Funciona en RouterOS 6 y 7. Usa TLS por TCP."),
    VpnOption("openvpn", "OpenVPN", "Funciona en RouterOS 6 y 7. Útil si SSTP está bloqueado.")
)
