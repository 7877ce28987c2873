/*
 * Room row for one queued media-analysis job, such as a photo scan of the file at mediaFilePath.
 * It records the job's status and progress, how many items were detected, any error or raw
 * response, and the attempt count. Both timestamps are set when the object is constructed, and
 * copy() keeps them unless new values are passed.
 */
package com.privovik.vaultlens.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.privovik.vaultlens.domain.model.AnalysisJobType
import com.privovik.vaultlens.domain.model.JobStatus

@Entity(tableName = "pending_analysis_jobs")
data class PendingAnalysisJobEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobType: AnalysisJobType,
    val status: JobStatus = JobStatus.QUEUED,
    val targetLocationId: Long? = null,
    val targetItemId: Long? = null,
    /** File path of the media to analyze. */
    val mediaFilePath: String = "",
    /** MIME type hint (e.g. "image/jpeg", "image/webp"). */
    val mimeType: String = "",
    val promptHint: String = "",
    @ColumnInfo(name = "progress_percent") val progressPercent: Int = 0,
    @ColumnInfo(name = "items_detected_count") val itemsDetectedCount: Int = 0,
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
    @ColumnInfo(name = "raw_response_json") val rawResponseJson: String? = null,
    val attemptCount: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
)
