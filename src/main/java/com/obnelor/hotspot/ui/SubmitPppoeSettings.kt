package com.obnelor.hotspot.ui

import android.widget.EditText

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.PppoeSettings

/**
 * Both field values are trimmed, so surrounding whitespace is never sent; graceDays and remindDays
 * pass unchanged.
 */
suspend fun submitPppoeSettings(
    api: Api,
    graceDays: Int,
    remindDays: Int,
    fPhone: EditText,
    fText: EditText,
): PppoeSettings =
    api.savePppoeSettings(
        PppoeSettings(
            graceDays,
            remindDays,
            fPhone.text.toString().trim(),
            fText.text.toString().trim(),
        ),
    )
