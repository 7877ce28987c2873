/*
 * Draws one attachment tile for a lazy list. An instance holds the attachment list, a tap callback
 * and the app container, and its invoke extension on LazyItemScope picks the attachment at the
 * given index. The tile is a fixed-width column with a square preview area and a one-line label
 * underneath. The preview is either a stored image loaded through the container's
 * mediaStorageHelper or a fallback file icon, with a play badge overlaid for videos.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.ui.components.ItemThumbnail
import com.privovik.vaultlens.data.local.MediaAttachmentEntity
import com.privovik.vaultlens.domain.model.AttachmentType

// Media gallery item
class MediaGalleryItemContent(
    private val items: List<MediaAttachmentEntity>,
    private val onTapAttachment: (MediaAttachmentEntity) -> Unit,
    private val container: AppContainer
) {
    /**
     * Being an operator extension on LazyItemScope, this is called as instance(index) inside an
     * item lambda; index must lie within items or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val attachment = items[index]
        val isImage = attachment.mimeType.startsWith("image/")
        // A SOURCE_VIDEO attachment counts as video even when its mime type does not start with
        // "video/", so it still gets the play badge.
        val isVideo = attachment.mimeType.startsWith("video/") ||
            attachment.attachmentType == AttachmentType.SOURCE_VIDEO
        // Non-image files only show a preview when a thumbnail exists
        val previewPath = attachment.thumbnailPath ?: if (isImage) attachment.filePath else null

        // The click handler sits on the whole column, so tapping either the preview or the label
        // reports the same attachment.
        Column(
            modifier = Modifier
                .width(104.dp)
                .clickable { onTapAttachment(attachment) },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Box centers and stacks its children in order, so the play badge drawn later
            // lands centered on top of the preview.
            Box(
                modifier = Modifier.size(104.dp),
                contentAlignment = Alignment.Center,
            ) {
                // For example, an "image/png" attachment without a thumbnail previews its own
                // filePath, while an "application/pdf" one without a thumbnail reaches the icon
                // branch.
                if (previewPath != null) {
                    ItemThumbnail(
                        path = previewPath,
                        mediaStorageHelper = container.mediaStorageHelper,
                        modifier = Modifier.fillMaxSize(),
                        contentDescription = attachment.attachmentType.displayName,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check is a substring match, so any mime type containing "pdf" (such
                        // as "application/pdf") gets the PDF icon and everything else gets the
                        // generic document icon.
                        val icon = if (attachment.mimeType.contains("pdf")) Icons.Default.PictureAsPdf else Icons.Default.Description
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(34.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }

                // The badge is independent of the preview branch, so a video without a thumbnail
                // shows it over the fallback icon.
                if (isVideo) {
                    Surface(
                        shape = CircleShape,
                        color = Color.Black.copy(alpha = 0.65f),
                        contentColor = Color.White,
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).padding(2.dp),
                        )
                    }
                }
            }

            // A caption that is empty or only whitespace falls back to the attachment type's
            // display name. The primary attachment is marked with the primary color and semibold
            // weight. Long text is cut to one ellipsized line.
            Text(
                text = attachment.caption.ifBlank { attachment.attachmentType.displayName },
                style = MaterialTheme.typography.labelSmall,
                color = if (attachment.isPrimary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (attachment.isPrimary) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
