/*
 * Holds route strings as constants and builds concrete routes whose path and query keys match the
 * {placeholder} names in the patterns. Null ids are written as -1, so every builder returns a
 * route with no empty path segment and no missing id.
 */
package com.privovik.vaultlens.ui.navigation

object VaultLensRoutes {
    const val DASHBOARD = "dashboard"
    const val CATALOG_PATTERN = "catalog?locationId={locationId}&highValueOnly={highValueOnly}"
    const val REVIEW = "review"
    const val SETTINGS_PATTERN = "settings?section={section}&nonce={nonce}&returnBack={returnBack}"

    const val CAPTURE_PHOTO_PATTERN = "capture/photo/{locationId}"
    const val CAPTURE_VIDEO_PATTERN = "capture/video/{locationId}"
    const val CAPTURE_OCR_PATTERN = "capture/ocr/{locationId}?itemId={itemId}"
    const val ITEM_DETAIL_PATTERN = "item_detail/{itemId}"
    const val OFFLINE_QUEUE = "offline_queue"

    fun catalog(
        locationId: Long? = null,
        highValueOnly: Boolean = false
    ): String {
        // For example, catalog(null, true) yields "catalog?locationId=-1&highValueOnly=true".
        val locArg = locationId ?: -1L
        return "catalog?locationId=$locArg&highValueOnly=$highValueOnly"
    }

    fun settings(
        section: String? = null,
        nonce: Long = 0L,
        returnBack: Boolean = false
    ): String {
        // A null section is written as an empty value, so the default call yields
        // "section=&nonce=0&returnBack=false".
        val secArg = section.orEmpty()
        return "settings?section=$secArg&nonce=$nonce&returnBack=$returnBack"
    }

    fun itemDetail(itemId: Long): String = "item_detail/$itemId"

    fun captureVideo(locationId: Long?): String {
        val locArg = locationId ?: -1L
        return "capture/video/$locArg"
    }

    fun capturePhoto(locationId: Long?): String {
        val locArg = locationId ?: -1L
        return "capture/photo/$locArg"
    }

    /**
     * For example, captureOcr(5) yields "capture/ocr/5?itemId=-1", because both ids use the same
     * -1 substitution.
     */
    fun captureOcr(locationId: Long?, itemId: Long? = null): String {
        val locArg = locationId ?: -1L
        val itemArg = itemId ?: -1L
        return "capture/ocr/$locArg?itemId=$itemArg"
    }
}
