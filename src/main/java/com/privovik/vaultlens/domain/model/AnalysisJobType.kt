package com.privovik.vaultlens.domain.model

enum class AnalysisJobType {
    VIDEO_WALKTHROUGH,
    PHOTO_SCAN,
    SERIAL_OCR,
    PRICE_REFRESH,
}
