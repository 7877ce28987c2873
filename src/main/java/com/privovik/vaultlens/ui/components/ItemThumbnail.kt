package com.privovik.vaultlens.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.privovik.vaultlens.util.MediaStorageHelper

/**
 * Draws a stored vault image (path relative to the vault root); without a path it shows a
 * placeholder icon.
 */
@Composable
fun ItemThumbnail(
    path: String?,
    mediaStorageHelper: MediaStorageHelper,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    if (path == null) {
        Box(
            modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        AsyncImage(
            model = mediaStorageHelper.resolveFile(path),
            contentDescription = contentDescription,
            modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop
        )
    }
}
