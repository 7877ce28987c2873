/*
 * Forwards each chosen remote sync type to the view model, and it keeps no state itself.
 */
package com.privovik.vaultlens.ui.settings

import com.privovik.vaultlens.domain.model.RemoteSyncType

internal class RemoteSyncTypeSetter(
    private val viewModel: SettingsExportViewModel,
) : (RemoteSyncType) -> Unit {
    override fun invoke(syncType: RemoteSyncType) {
        viewModel.setRemoteSyncType(syncType)
    }
}
