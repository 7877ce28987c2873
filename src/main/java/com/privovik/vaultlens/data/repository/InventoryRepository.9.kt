package com.privovik.vaultlens.data.repository

import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.data.local.PendingAnalysisJobEntity
import com.privovik.vaultlens.data.local.VaultLensDatabase
import com.privovik.vaultlens.data.remote.GeminiRepository
import com.privovik.vaultlens.domain.dedup.DuplicateDetector
import com.privovik.vaultlens.domain.model.AttachmentType
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.JobStatus
import com.privovik.vaultlens.util.MediaStorageHelper

class InventoryRepository(
    private val mediaStorageHelper: MediaStorageHelper,
    private val geminiRepository: GeminiRepository,
    internal val duplicateDetector: DuplicateDetector
) {
    /**
     * Runs one background serial plate OCR job.
     * 1. Checks the plate image and marks the job as analyzing
     * 2. Sends the image for analysis and prepares thumbnail, dimensions and hash
     * 3. Updates the target item, or creates a new item pending review
     * 4. Attaches the plate image and marks the job completed
     */
    private suspend fun processSerialOcrJob(
        db: VaultLensDatabase,
        job: PendingAnalysisJobEntity,
        currency: String,
        highValueThreshold: Double
    ) {
        val imageFile = mediaStorageHelper.resolveFile(job.mediaFilePath)
        // A zero-length file counts as missing. The check runs before the status update, so a bad
        // path never reaches ANALYZING.
        if (!imageFile.exists() || imageFile.length() <= 0) {
            throw IllegalStateException("Serial plate image not found: ${job.mediaFilePath}")
        }

        db.pendingAnalysisJobDao().updateJobStatus(job.id, JobStatus.ANALYZING, 40)

        // A failed analysis throws here, after the status change. No item or attachment is
        // written, and the job is not marked completed.
        val (analysis, rawJson) = geminiRepository.analyzeSerialPlate(imageFile).getOrThrow()

        val thumbnailPath = mediaStorageHelper.generateThumbnail(imageFile)
        val (width, height) = mediaStorageHelper.readImageDimensions(imageFile)
        val sha256 = mediaStorageHelper.computeSha256(imageFile)
        val relativePath = mediaStorageHelper.toRelativePath(imageFile)
        // A blank job MIME type is recorded as JPEG.
        val mimeType = job.mimeType.ifBlank { "image/jpeg" }
        val now = System.currentTimeMillis()

        val dateCodeNote = if (analysis.manufactureDate.isNotBlank()) "Manufacture date: ${analysis.manufactureDate}" else ""

        // Handle Target Item assignment
        var targetItem = job.targetItemId?.let { db.itemDao().getById(it) }
        
        // A missing targetItemId, or an id whose item no longer exists, falls through to creating
        // a new item rather than failing the job.
        if (targetItem != null) {
            // Merge the plate details into the existing selected item
            val updatedNotes = buildString {
                if (targetItem.notes.isNotBlank()) append(targetItem.notes.trim())
                // The contains check stops the same manufacture-date line from being appended
                // again when a plate is processed a second time for this item.
                if (dateCodeNote.isNotBlank() && !targetItem.notes.contains(dateCodeNote)) {
                    if (isNotEmpty()) append("\n")
                    append(dateCodeNote)
                }
            }
            // The brand is only filled in when the item has none. Model and serial numbers are
            // replaced whenever the analysis returns a non-blank value.
            targetItem = targetItem.copy(
                brand = if (targetItem.brand.isBlank()) analysis.manufacturer else targetItem.brand,
                modelNumber = if (analysis.modelNumber.isBlank()) targetItem.modelNumber else analysis.modelNumber,
                serialNumber = if (analysis.serialNumber.isBlank()) targetItem.serialNumber else analysis.serialNumber,
                notes = updatedNotes,
                aiReasoning = if (analysis.aiReasoning.isNotBlank()) analysis.aiReasoning else targetItem.aiReasoning,
                updatedAt = now
            )
            db.itemDao().update(targetItem)

            // The plate becomes primary only if the item has no primary image attachment yet, so
            // an existing photo keeps its place.
            val hasPrimaryPhoto = db.mediaAttachmentDao().getByItemId(targetItem.id).any { it.isPrimary && it.mimeType.startsWith("image/") }
            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = targetItem.id,
                    attachmentType = AttachmentType.SERIAL_PLATE,
                    relativePath = relativePath,
                    thumbnailPath = thumbnailPath,
                    mimeType = mimeType,
                    fileSizeBytes = imageFile.length(),
                    sha256 = sha256,
                    label = "Serial Plate OCR",
                    isPrimary = !hasPrimaryPhoto,
                    widthPx = width,
                    heightPx = height,
                    createdAt = now
                )
            )
        } else {
            // Generate a new placeholder draft item
            val allActive = db.itemDao().getAll().filter { it.status != ItemStatus.ARCHIVED }
            // Archived items were already dropped above, so they are never offered as duplicates.
            val dedupScope = filterDedupScope(allActive, job.targetLocationId, analysis.serialNumber)
            
            // For example, manufacturer "Acme" with a blank type guess and model "X100" gives
            // "Acme X100". If all are blank, the fallback name is used.
            val candidateName = listOf(analysis.manufacturer, analysis.itemTypeGuess.ifBlank { analysis.modelNumber })
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "Identified Appliance / Device" }
                
            // A match does not block insertion. The new item is still saved, with
            // duplicateOfItemId pointing at the match.
            val duplicate = duplicateDetector.findDuplicate(
                candidateName = candidateName,
                candidateBrand = analysis.manufacturer,
                candidateModelNumber = analysis.modelNumber,
                candidateSerial = analysis.serialNumber,
                existingItems = dedupScope
            )

            val newEntity = ItemEntity(
                locationId = job.targetLocationId,
                canonicalName = candidateName,
                category = analysis.itemTypeGuess.ifBlank { "Appliances & Electronics" },
                brand = analysis.manufacturer,
                modelNumber = analysis.modelNumber,
                serialNumber = analysis.serialNumber,
                quantity = 1,
                status = ItemStatus.PENDING_REVIEW,
                currency = CurrencyConfig.normalizeCode(currency),
                isHighValue = false,
                notes = dateCodeNote,
                confidenceScore = analysis.confidenceScore,
                aiReasoning = analysis.aiReasoning,
                sourceJobId = job.id,
                duplicateOfItemId = duplicate?.id,
                createdAt = now,
                updatedAt = now
            )
            // The high-value flag is computed from the fully built entity and then copied in
            // before insert.
            val insertedId = db.itemDao().insert(newEntity.copy(isHighValue = computeIsHighValue(newEntity, highValueThreshold)))

            db.mediaAttachmentDao().insert(
                MediaAttachmentEntity(
                    itemId = insertedId,
                    attachmentType = AttachmentType.SERIAL_PLATE,
                    relativePath = relativePath,
                    thumbnailPath = thumbnailPath,
                    mimeType = mimeType,
                    fileSizeBytes = imageFile.length(),
                    sha256 = sha256,
                    label = "Serial Plate OCR",
                    isPrimary = true,
                    widthPx = width,
                    heightPx = height,
                    createdAt = now
                )
            )
        }

        // Conclude workflow
        db.pendingAnalysisJobDao().markCompleted(job.id, 1, rawJson)
    }
}
