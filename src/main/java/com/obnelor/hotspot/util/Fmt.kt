/*
 * Turns raw values from the backend (second counts, byte and megabyte counts, UTC ISO timestamps,
 * numeric strings) into short Spanish display text through stateless functions on one object. The
 * date functions share parseUtc, which shifts UTC into the device zone, and two formatters built
 * once. The money helpers are layered: string overloads parse to Double, falling back to 0.0, and
 * delegate to amount(currency, Double). plan falls back to duration when no whole unit fits.
 */
package com.obnelor.hotspot.util

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formateadores legibles. Los tiempos llegan en segundos y las fechas en UTC;
 * aquí se traducen a formato humano en hora del celular.
 */
object Fmt {

    /** Duración genérica. */
    fun duration(seconds: Long, zeroText: String = "Ilimitado"): String {
        if (seconds <= 0) return zeroText
        // Each unit takes the remainder of the next larger one; 90061 s gives 1 d, 1 h, 1 min, 1
        // s.
        val w = seconds / 604800
        val d = (seconds % 604800) / 86400
        val h = (seconds % 86400) / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        val parts = buildList {
            if (w > 0) add("$w sem")
            if (d > 0) add("$d d")
            if (h > 0) add("$h h")
            // Minutes are dropped once weeks appear, and seconds are shown only below one hour.
            if (m > 0 && w == 0L) add("$m min")
            if (s > 0 && w == 0L && d == 0L && h == 0L) add("$s s")
        }
        // Only the two largest units are kept, so 90061 s becomes "1 d 1 h".
        return parts.take(2).joinToString(" ")
    }

    /** Formatea un plan en la unidad natural más grande. */
    fun plan(seconds: Long): String {
        if (seconds <= 0) return "Ilimitado"
        // Picks the largest unit that divides exactly: 172800 gives "2 días" and 5400 gives "90
        // min", while 90 falls through to duration as "1 min 30 s".
        return if (seconds % 604800 == 0L) "${seconds / 604800} semana${if (seconds / 604800 > 1) "s" else ""}"
        else if (seconds % 86400 == 0L) "${seconds / 86400} día${if (seconds / 86400 > 1) "s" else ""}"
        else if (seconds % 3600 == 0L) "${seconds / 3600} hora${if (seconds / 3600 > 1) "s" else ""}"
        else if (seconds % 60 == 0L) "${seconds / 60} min"
        else duration(seconds)
    }

    /**
     * Non-positive values are omitted, so the list may be empty.
     */
    fun planTimes(validity: Long, uptime: Long): List<String> = listOfNotNull(
        validity.takeIf { it > 0 }?.let { "Corrido ${plan(it)}" },
        uptime.takeIf { it > 0 }?.let { "Pausado ${plan(it)}" },
    )

    /** Bytes a B / KB / MB / GB. */
    fun bytes(b: Long): String = when {
        b <= 0 -> "0 B"
        b < 1024 -> "$b B"
        // Locale.US forces a dot decimal, so 1536 becomes "1.5 KB".
        b < 1024 * 1024 -> "%.1f KB".format(Locale.US, b / 1024.0)
        b < 1024L * 1024 * 1024 -> "%.1f MB".format(Locale.US, b / (1024.0 * 1024))
        else -> "%.2f GB".format(Locale.US, b / (1024.0 * 1024 * 1024))
    }

    /** MB enteros a MB / GB legibles. */
    fun dataMb(mb: Long): String = when {
        mb <= 0 -> "Ilimitado"
        // 2048 gives "2 GB", while 1500 stays "1500 MB".
        mb % 1024 == 0L -> "${mb / 1024} GB"
        else -> "$mb MB"
    }

    private fun parseUtc(iso: String?): LocalDateTime? {
        if (iso.isNullOrBlank()) return null
        return runCatching {
            // take(19) keeps up to seconds and drops fractions and any zone suffix. Any parse
            // failure yields null.
            LocalDateTime.parse(iso.take(19))
                .atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime()
        }.getOrNull()
    }

    /**
     * Built once when the object initialises, so a later locale change is not picked up.
     */
    private val dateTime = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.getDefault())
    private val dateOnly = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault())

    fun dateTime(iso: String?): String = parseUtc(iso)?.format(dateTime) ?: "-"
    fun date(iso: String?): String = parseUtc(iso)?.format(dateOnly) ?: "-"
    /**
     * Only the date part is read and it is not zone-shifted. A null input throws at !!, which is
     * caught and gives "-".
     */
    fun day(iso: String?): String = runCatching {
        LocalDate.parse(iso!!.take(10)).format(dateOnly)
    }.getOrDefault("-")

    fun ago(iso: String?): String {
        val d = parseUtc(iso) ?: return "nunca"
        // A future timestamp gives a negative diff and shows "hace un momento". 7200 s shows "hace
        // 2 h".
        val diff = Duration.between(d, LocalDateTime.now()).seconds
        return when {
            diff < 60 -> "hace un momento"
            diff < 3600 -> "hace ${diff / 60} min"
            diff < 86400 -> "hace ${diff / 3600} h"
            else -> d.format(dateTime)
        }
    }

    /** Monto con prefijo de moneda. */
    fun money(currency: String, amount: String): String = "$currency$amount"

    /** Monto con símbolo: $50 o 120 USDT. */
    fun amount(currency: String, value: Double): String {
        // 1500.0 gives "1,500" and 3.8 gives "3.80".
        val txt = if (value % 1.0 == 0.0) "%,.0f".format(Locale.US, value) else "%,.2f".format(Locale.US, value)
        return "$currency$txt"
    }

    fun amount(currency: String, value: String): String =
        amount(currency, value.toDoubleOrNull() ?: 0.0)

    fun usd(value: String): String = "${amount("$", value)} USD"

    /** Movimiento con signo y símbolo real. */
    fun signedUsd(value: String): String {
        val n = value.toDoubleOrNull() ?: 0.0
        // Zero counts as "+". abs keeps amount from printing a second sign.
        val sign = if (n < 0) "−" else "+"
        return "$sign${amount("$", kotlin.math.abs(n))}"
    }

    /** Monto COP estilo Colombia (punto de miles): $25.000. */
    fun cop(pesos: Int): String {
        // 25000 becomes "25,000" and then "25.000".
        val entero = "%,d".format(Locale.US, pesos).replace(',', '.')
        return "$$entero"
    }

    fun usdt(value: String): String = "${amount("", value)} USDT"

    /**
     * Formatea un monto en la moneda local que el cliente ve. Bolívares usa
     * coma como decimal (3,80) y COP punto de miles; el resto, formato US.
     */
    fun local(code: String, value: String): String {
        // Locale.GERMANY uses dot thousands and comma decimals: 3.8 gives "Bs 3,80" and 25000
        // gives "COP 25.000".
        val n = value.toDoubleOrNull() ?: 0.0
        return when (code) {
            "VES" -> "Bs ${"%,.2f".format(Locale.GERMANY, n)}"
            "COP" -> "COP ${"%,.0f".format(Locale.GERMANY, n)}"
            else -> "$code ${"%,.2f".format(Locale.US, n)}"
        }
    }

    /**
     * Unknown types are returned unchanged.
     */
    fun vpnName(type: String): String = when (type) {
        "openvpn" -> "OpenVPN"
        "wireguard" -> "WireGuard"
        "sstp" -> "SSTP"
        else -> type
    }
}
