/*
 * Gates Compose content behind a set of Android runtime permissions, with helpers to check grants,
 * request the notification permission and open the app's system settings page.
 * PermissionRequiredScreen keeps two state values: whether every permission is granted, and
 * whether any looks permanently denied. It re-derives both after each request result and on every
 * ON_RESUME, so a grant made in system Settings shows up on return. Each request marks the
 * requested permissions as asked in a private SharedPreferences file. computePermanentDenial reads
 * those marks to choose between a Grant Access button and an Open Settings button, and once
 * everything is granted the caller's content replaces the card.
 */
package com.privovik.vaultlens.ui.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Joined with the full permission string to form each flag key, so CAMERA is stored under
 * "asked_android.permission.CAMERA".
 */
private const val KEY_PREFIX_ASKED = "asked_"
/**
 * The result handler writes to this file and computePermanentDenial reads it, so both must use the
 * same name for the asked flags to be found.
 */
private const val PERMISSION_PREFS_NAME = "vaultlens_permission_prefs"

fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * An empty list yields true, because all on an empty collection is true, so a screen given no
 * permissions goes straight to its content.
 */
fun hasPermissions(context: Context, permissions: List<String>): Boolean =
    permissions.all { hasPermission(context, it) }

/**
 * Below API 33 notifications need no runtime grant, so the answer is true there.
 */
fun hasNotificationsPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        true
    }

@Composable
fun rememberNotificationPermissionLauncher(onResult: (Boolean) -> Unit = {}): () -> Unit {
    val context = LocalContext.current
    // The launcher callback and the remembered lambda read onResult through this holder, so a new
    // lambda from the caller takes effect without recreating either of them.
    val latestOnResult = rememberUpdatedState(onResult)
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> latestOnResult.value(granted) }
    )

    // Keyed on context and launcher, so callers get the same lambda across recompositions.
    return remember(context, permissionLauncher) {
        {
            // When the permission is already held, or the device is below API 33, no dialog is
            // shown and onResult receives true at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationsPermission(context)) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                latestOnResult.value(true)
            }
        }
    }
}

fun openAppSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)
    )
    // Without FLAG_ACTIVITY_NEW_TASK, starting an activity from a non-Activity context such as the
    // application context would fail.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermissionRequiredScreen(
    permissions: List<String>,
    title: String,
    rationale: String,
    onAllGranted: @Composable () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // May be null; computePermanentDenial then reports no permanent denial.
    val activity = remember(context) { findActivity(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val prefs = remember(context) { context.getSharedPreferences(PERMISSION_PREFS_NAME, Context.MODE_PRIVATE) }

    // Keyed on the list, so passing a different list re-reads grant state at once instead of
    // keeping the old value.
    var allGranted by remember(permissions) { mutableStateOf(hasPermissions(context, permissions)) }
    // Asked flags are persisted per permission, so they survive process death.
    var isPermanentlyDenied by remember(permissions) {
        mutableStateOf(computePermanentDenial(context, activity, permissions, prefs))
    }

    // Bumped whenever grant state is re-read so the permission list recomposes.
    val refreshTrigger = remember { mutableStateOf(0) }

    // The handler sets an asked flag for every requested permission before recomputing denial, so
    // the same result can already switch to Settings. For example, if the user picks don't ask
    // again for CAMERA, the map holds false, the grant check fails, the rationale check returns
    // false and the flag is now set, so isPermanentlyDenied becomes true. A permission missing
    // from the returned map falls back to the real grant check.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { grantedMap ->
            val prefsEditor = prefs.edit()
            permissions.forEach { prefsEditor.putBoolean(KEY_PREFIX_ASKED + it, true) }
            prefsEditor.apply()

            val currentlyGranted = permissions.all { perm ->
                grantedMap[perm] == true || hasPermission(context, perm)
            }
            allGranted = currentlyGranted
            isPermanentlyDenied = if (currentlyGranted) {
                false
            } else {
                computePermanentDenial(context, activity, permissions, prefs)
            }
            refreshTrigger.value = refreshTrigger.value + 1
        }
    )

    // Keyed on the owner and the list, so a new list re-registers an observer that captures it,
    // and onDispose removes the old one so observers never pile up. Adding an observer to a
    // lifecycle that is already resumed delivers ON_RESUME right away, so state is also re-read on
    // registration.
    DisposableEffect(lifecycleOwner, permissions) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // This catches grants or revocations made in system Settings while the app was in
                // the background.
                val currentlyGranted = hasPermissions(context, permissions)
                allGranted = currentlyGranted

                isPermanentlyDenied = if (currentlyGranted) {
                    false
                } else {
                    computePermanentDenial(context, activity, permissions, prefs)
                }

                refreshTrigger.value = refreshTrigger.value + 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // While everything is granted, the card is not composed. If a permission is revoked and the
    // resume observer clears allGranted, the card is composed again.
    if (allGranted) {
        onAllGranted()
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(imageVector = Icons.Rounded.Close, contentDescription = "Cancel")
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Icon(
                        imageVector = primaryIconForPermissions(permissions),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(text = title, style = MaterialTheme.typography.headlineSmall)
                    Text(text = rationale, style = MaterialTheme.typography.bodyMedium)

                    // hasPermission is not observable Compose state; the list reads the trigger,
                    // so each status label is re-read when it changes.
                    PermissionListContent(permissions, refreshTrigger, context)

                    // The Settings path replaces Grant Access entirely, since the system ignores
                    // further requests for a blocked permission.
                    if (isPermanentlyDenied) {
                        Surface(color = MaterialTheme.colorScheme.errorContainer, shape = RoundedCornerShape(12.dp)) {
                            DeniedPermissionText(
                                permissions.filterNot { hasPermission(context, it) }.joinToString(", ", transform = PermissionLabelFormatter)
                            )()
                        }
                        Button(onClick = remember(context) { OpenAppSettingsAction(context) }, modifier = Modifier.fillMaxWidth()) {
                            Text(text = "Open Settings")
                        }
                    } else {
                        // Not permanently denied also covers permissions never asked, so a first
                        // visit always shows this button.
                        Button(
                            onClick = RequestPermissionsAction(launcher, permissions),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(text = "Grant Access")
                        }
                    }
                    TextButton(onClick = onCancel) {
                        Text(text = "Cancel")
                    }
                }
            }
        }
    }
}

private fun computePermanentDenial(
    context: Context,
    activity: Activity?,
    permissions: List<String>,
    prefs: SharedPreferences
): Boolean {
    // shouldShowRequestPermissionRationale is false both before the first request and after the
    // user blocks further prompts, so only a recorded earlier request of that permission makes a
    // false read as permanent denial. With no Activity in the context chain this always returns
    // false, and the screen never offers Settings.
    if (activity == null) return false
    // One blocked permission is enough to switch the whole screen to Settings, even if others
    // could still be requested. For example, with CAMERA blocked after an earlier request and
    // RECORD_AUDIO never asked, the result is true.
    return permissions.any { perm ->
        prefs.getBoolean(KEY_PREFIX_ASKED + perm, false) && !hasPermission(context, perm) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
    }
}

/**
 * The branches are checked in order, so a list holding both CAMERA and RECORD_AUDIO gets the
 * camera icon.
 */
private fun primaryIconForPermissions(permissions: List<String>): ImageVector = when {
    permissions.contains(Manifest.permission.CAMERA) -> Icons.Rounded.CameraAlt
    permissions.contains(Manifest.permission.RECORD_AUDIO) -> Icons.Rounded.Mic
    permissions.contains(Manifest.permission.POST_NOTIFICATIONS) -> Icons.Rounded.Notifications
    else -> Icons.Rounded.Security
}

/**
 * Unlike primaryIconForPermissions, this maps a single permission, so no order of branches
 * applies.
 */
internal fun iconForPermission(permission: String): ImageVector = when (permission) {
    Manifest.permission.POST_NOTIFICATIONS -> Icons.Rounded.Notifications
    Manifest.permission.CAMERA -> Icons.Rounded.CameraAlt
    Manifest.permission.RECORD_AUDIO -> Icons.Rounded.Mic
    else -> Icons.Rounded.Security
}

/**
 * Unlisted permissions fall back to the text after the last dot, so
 * "android.permission.READ_CONTACTS" becomes "READ_CONTACTS".
 */
internal fun labelForPermission(permission: String): String = when (permission) {
    Manifest.permission.POST_NOTIFICATIONS -> "Background Job Notifications"
    Manifest.permission.CAMERA -> "Camera Access"
    Manifest.permission.RECORD_AUDIO -> "Microphone Audio"
    else -> permission.substringAfterLast('.')
}

/**
 * The loop follows baseContext through wrapper layers until it finds an Activity. It returns null
 * once it reaches a context that is not a ContextWrapper, such as the base context under the
 * application.
 */
private fun findActivity(context: Context): Activity? {
    var currentContext = context
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) return currentContext
        currentContext = currentContext.baseContext
    }
    return null
}
