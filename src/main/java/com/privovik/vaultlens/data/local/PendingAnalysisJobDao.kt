/*
 * Manages analysis job rows stored in Room, tracking each job's status, progress, error text and
 * result. Status filters compare against the literal names QUEUED, COMPLETED and FAILED, and any
 * other status counts as active. Queued jobs are read oldest first. Progress is written through
 * updateJobStatus and success through markCompleted, while Flows expose job lists and the active
 * count.
 */
package com.privovik.vaultlens.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.privovik.vaultlens.domain.model.JobStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingAnalysisJobDao {

    @Query("SELECT * FROM pending_analysis_jobs ORDER BY created_at DESC")
    fun observeAll(): Flow<List<PendingAnalysisJobEntity>>

    @Query("SELECT * FROM pending_analysis_jobs ORDER BY created_at DESC")
    suspend fun getAll(): List<PendingAnalysisJobEntity>

    @Query("SELECT * FROM pending_analysis_jobs WHERE id = :id")
    suspend fun getById(id: Long): PendingAnalysisJobEntity?

    @Query("SELECT * FROM pending_analysis_jobs WHERE id = :id")
    fun observeById(id: Long): Flow<PendingAnalysisJobEntity?>

    @Query("SELECT * FROM pending_analysis_jobs WHERE status = :status ORDER BY created_at DESC")
    fun observeByStatus(status: JobStatus): Flow<List<PendingAnalysisJobEntity>>

    /**
     * Oldest first, unlike the other lists, so jobs come back in the order they were created.
     */
    @Query("SELECT * FROM pending_analysis_jobs WHERE status = 'QUEUED' ORDER BY created_at ASC")
    suspend fun getQueuedJobs(): List<PendingAnalysisJobEntity>

    /**
     * Active means any status other than COMPLETED or FAILED, so queued jobs are included.
     */
    @Query(
        "SELECT * FROM pending_analysis_jobs " +
        "WHERE status NOT IN ('COMPLETED', 'FAILED') ORDER BY created_at DESC",
    )
    suspend fun getActiveJobs(): List<PendingAnalysisJobEntity>

    @Query(
        "SELECT COUNT(*) FROM pending_analysis_jobs " +
        "WHERE status NOT IN ('COMPLETED', 'FAILED')",
    )
    fun observeActiveJobsCount(): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(job: PendingAnalysisJobEntity): Long

    @Update
    suspend fun update(job: PendingAnalysisJobEntity)

    @Delete
    suspend fun delete(job: PendingAnalysisJobEntity)

    @Query("DELETE FROM pending_analysis_jobs WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM pending_analysis_jobs")
    suspend fun deleteAll()

    @Query("DELETE FROM pending_analysis_jobs WHERE status = 'COMPLETED'")
    suspend fun clearCompletedJobs()

    /**
     * Unlike clearCompletedJobs, this also removes FAILED rows; active jobs are kept.
     */
    @Query("DELETE FROM pending_analysis_jobs WHERE status IN ('COMPLETED', 'FAILED')")
    suspend fun clearFinishedJobs()

    @Query(
        "UPDATE pending_analysis_jobs " +
        "SET status = :status, progress_percent = :progressPercent, " +
        "error_message = :errorMessage, updated_at = :updatedAt " +
        "WHERE id = :id",
    )
    /**
     * Every call overwrites all four columns, and omitted arguments reset progress to 0 and the
     * error to null. For example, (7, FAILED, errorMessage = "x") also sets progress to 0.
     */
    suspend fun updateJobStatus(
        id: Long,
        status: JobStatus,
        progressPercent: Int = 0,
        errorMessage: String? = null,
        updatedAt: Long = System.currentTimeMillis(),
    )

    @Query(
        "UPDATE pending_analysis_jobs " +
        "SET status = 'COMPLETED', progress_percent = 100, " +
        "items_detected_count = :itemsDetectedCount, " +
        "raw_response_json = :rawResponseJson, updated_at = :updatedAt " +
        "WHERE id = :id",
    )
    /**
     * Leaves error_message unchanged, so text from an earlier failed update stays on the completed
     * row.
     */
    suspend fun markCompleted(
        id: Long,
        itemsDetectedCount: Int,
        rawResponseJson: String? = null,
        updatedAt: Long = System.currentTimeMillis(),
    )
}
