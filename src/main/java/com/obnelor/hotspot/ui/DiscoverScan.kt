package com.obnelor.hotspot.ui

import com.obnelor.hotspot.mikrotik.Mndp
import java.net.InetAddress
import kotlinx.coroutines.launch

// Busca equipos por MNDP durante 12 s o hasta que se detenga el escaneo; cada equipo
// encontrado se atiende en el scope de la actividad.
internal fun DiscoverActivity.scanTargets(targets: List<InetAddress>) {
  Mndp.discover(12_000L, targets, { !scanning }) { d ->
    scope.launch { addDevice(this@scanTargets, d) }
  }
}
