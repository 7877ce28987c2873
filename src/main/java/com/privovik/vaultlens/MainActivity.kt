/*
 * Hosts the whole Compose UI in this one activity. It takes the shared app container from the
 * application, starts the automatic update check, and draws the navigation host inside a theme
 * that follows the stored theme mode.
 */
package com.privovik.vaultlens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privovik.vaultlens.ui.navigation.VaultLensNavHost
import com.privovik.vaultlens.ui.theme.VaultLensTheme

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, which always runs before onResume reads it.
     */
    private lateinit var container: AppContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        container = VaultLensApplication.from(this).container
        // The manager runs the automatic check at most once per process.
        container.updateManager.checkForUpdates(manual = false)
        setContent {
            // A settings change recomposes the theme, and collection pauses while the activity is
            // below STARTED.
            val settings by container.securePreferences.settings.collectAsStateWithLifecycle()
            VaultLensTheme(themeMode = settings.themeMode) {
                VaultLensNavHost(container)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Finishes an install that waited on the unknown-apps permission.
        container.updateManager.onHostResumed()
    }
}
