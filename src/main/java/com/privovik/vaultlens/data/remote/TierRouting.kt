package com.privovik.vaultlens.data.remote

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.GeminiModelCatalog

enum class TaskKind { PHOTO_INVENTORY, SERIAL_PLATE, GROUNDED_PRICE }

/**
 * Picks the model for a task. Without a monthly budget a paid-only model is swapped for the
 * default free-tier model; a blank choice also gets the default.
 */
object TierRouting {
    fun resolveModel(preferredModel: String, monthlyBudgetUsd: Double, task: TaskKind): String {
        val model = preferredModel.trim().ifBlank { AppSettings.DEFAULT_MODEL_NAME }
        val unaffordable = monthlyBudgetUsd <= 0.0 && GeminiModelCatalog.isKnownPaidOnlyModel(model)
        return if (unaffordable) AppSettings.DEFAULT_MODEL_NAME else model
    }
}
