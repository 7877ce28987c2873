package com.privovik.vaultlens.ui.components

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * The Material date picker works on UTC midnights; a stored date is a moment in the local zone.
 * This returns UTC midnight of the local calendar day, so the picker preselects that same day.
 */
fun localDayMillisToUtcPickerMillis(localDayMillis: Long?): Long? =
    localDayMillis?.let {
        Instant.ofEpochMilli(it)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()
    }
