package com.obnelor.hotspot.ui

import android.widget.EditText

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.PppoeSettings

/**
 * Both field values are trimmed, so surrounding whitespace is never sent; g and r pass unchanged.
 */
suspend fun submitPppoeSettings(
    api: Api,
    g: Int,
    r: Int,
    fPhone: EditText,
    fText: EditText,
): PppoeSettings =
    api.savePppoeSettings(
        PppoeSettings(
            g,
            r,
            fPhone.text.toString().trim(),
            fText.text.toString().trim(),
        ),
    )
