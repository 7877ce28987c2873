package com.privovik.vaultlens.domain.model

enum class BackupFrequency(val displayName: String) {
    OFF("Off"),
    DAILY("Daily"),
    WEEKLY("Weekly"),
}
