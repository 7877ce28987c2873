/*
 * Creates the single AppContainer when the process starts and seeds default locations on a
 * background scope; from() reaches that container through any Context.
 */
package com.privovik.vaultlens

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VaultLensApplication : Application() {

    lateinit var container: AppContainer
        private set

    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        applicationScope.launch {
            runCatching {
                container.inventoryRepository.ensureDefaultLocations()
            }
        }
    }

    companion object {
        fun from(context: Context): VaultLensApplication {
            // The cast throws if the manifest's application class is not VaultLensApplication.
            return context.applicationContext as VaultLensApplication
        }
    }
}
