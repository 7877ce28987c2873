package com.privovik.vaultlens.domain.model

enum class AttachmentType(val displayName: String) {
    ITEM_PHOTO("Item Photo"),
    RECEIPT("Receipt"),
    SERIAL_PLATE("Serial Plate"),
    SOURCE_VIDEO("Source Video"),
    MANUAL("Manual"),
    WARRANTY("Warranty"),
}
