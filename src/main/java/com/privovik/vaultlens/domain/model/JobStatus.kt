/*
 * Background job states with display labels, split into active and finished.
 */
package com.privovik.vaultlens.domain.model

/**
 * Status of a background job.
 */
enum class JobStatus(val displayName: String) {
    QUEUED("Queued"),
    UPLOADING("Uploading"),
    ANALYZING("Analyzing"),
    COMPLETED("Completed"),
    FAILED("Failed");

    /**
     * Only COMPLETED and FAILED count as finished.
     */
    val isActive: Boolean get() = this == QUEUED || this == UPLOADING || this == ANALYZING
}
