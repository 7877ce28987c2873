package com.privovik.vaultlens.domain.model

sealed class ExportScope {
    object EntireHome : ExportScope()
    data class SpecificRoom(val locationId: Long) : ExportScope()
    object HighValueOnly : ExportScope()
}
