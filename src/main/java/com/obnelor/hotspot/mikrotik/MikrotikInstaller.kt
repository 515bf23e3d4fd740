/*
 * Reads router state and runs setup over RouterOsApi: inspect packs identity, version, board,
 * hotspot servers and whether user obnelor exists into RouterFacts, while runSetupScript adds a
 * named script, runs it and removes it. recommendedVpn picks a tunnel from the major version and
 * enabled packages.
 */
package com.obnelor.hotspot.mikrotik

/** Lectura de estado del router e instalacion mediante un script temporal. */
object MikrotikInstaller {

    fun inspect(api: RouterOsApi, host: String): RouterFacts {
        val identity = api.call("/system/identity/print")
            .firstOrNull()?.get("name").orEmpty()
        val resource = api.call("/system/resource/print").firstOrNull().orEmpty()
        // The hotspot and user lookups fall back to empty or false on any error, so inspect still
        // returns facts.
        val hotspots = runCatching {
            api.call("/ip/hotspot/print", mapOf(".proplist" to "name,interface"))
                .map { "${it["name"].orEmpty()} (${it["interface"].orEmpty()})" }
        }.getOrDefault(emptyList())
        val hasAdmin = runCatching {
            api.call("/user/print", mapOf(".proplist" to ".id"), listOf("?name=obnelor"))
                .isNotEmpty()
        }.getOrDefault(false)
        return RouterFacts(
            host,
            identity,
            resource["version"].orEmpty(),
            resource["board-name"].orEmpty(),
            hotspots,
            hasAdmin
        )
    }

    /**
     * Crea un script temporal con el source generado, lo ejecuta con un
     * timeout holgado y lo elimina.
     */
    fun runSetupScript(api: RouterOsApi, script: String) {
        // Removes every script already carrying this name before adding a new one.
        removeTemp(api)
        val id = api.callRet(
            "/system/script/add",
            mapOf(
                "name" to TEMP_SCRIPT,
                "source" to script,
                "comment" to "OBNELOR instalacion temporal"
            )
        ) ?: throw RouterOsException("El MikroTik no creo el script")
        try {
            // The run call gets a long limit, and the finally block restores 15 s and deletes the
            // script even if the run throws, ignoring any cleanup errors.
            api.setTimeout(180_000)
            api.call("/system/script/run", mapOf(".id" to id))
        } finally {
            runCatching {
                api.setTimeout(15_000)
                removeTemp(api)
            }
        }
    }

    private fun removeTemp(api: RouterOsApi) {
        api.call("/system/script/print", mapOf(".proplist" to ".id"),
            listOf("?name=$TEMP_SCRIPT")).forEach {
            it[".id"]?.let { tempId -> api.call("/system/script/remove", mapOf(".id" to tempId)) }
        }
    }

    /** Tunel elegido segun version de RouterOS y paquetes disponibles. */
    fun recommendedVpn(major: Int, enabled: List<String>): String {
        val preference = if (major >= 7) listOf("wireguard", "sstp", "openvpn")
        else listOf("sstp", "openvpn")
        // For example, major 6 with [wireguard, openvpn] gives openvpn, while major 6 with only
        // [wireguard] or an empty list gives sstp.
        return preference.firstOrNull { it in enabled }
            ?: enabled.firstOrNull { major >= 7 || it != "wireguard" }
            ?: "sstp"
    }

    const val TEMP_SCRIPT = "obnelor-setup"
}
