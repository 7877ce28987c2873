/*
 * Renders the review queue from ReviewQueueViewModel's state and sends every decision back to it.
 * Swipes and card buttons approve or discard, the edit dialog saves with or without approval, and
 * the merge picker folds a pending item into an approved one. Local state opens the overlays: the
 * item being edited, the merge source, and the photo path to preview. Each dialog shows while its
 * value is non-null, and clearing the value closes it. These values use remember, not
 * rememberSaveable, so an open dialog is lost when the activity is recreated.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privovik.vaultlens.AppContainer
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.ItemWithMedia
import com.privovik.vaultlens.ui.catalog.ItemEditDialog
import com.privovik.vaultlens.ui.components.EmptyStateCard
import com.privovik.vaultlens.ui.components.ItemThumbnail
import com.privovik.vaultlens.ui.review.MergeTargetContentTypeLookup
import com.privovik.vaultlens.ui.review.MergeTargetItemKey
import com.privovik.vaultlens.ui.review.MergeTargetKeyLookup
import com.privovik.vaultlens.ui.review.MergeTargetNoContentType
import com.privovik.vaultlens.ui.review.MergeTargetQueryChange
import com.privovik.vaultlens.ui.review.MergeTargetRow
import com.privovik.vaultlens.ui.review.MergeTargetSelectAction
import com.privovik.vaultlens.ui.review.ReasoningExpandedState
import com.privovik.vaultlens.ui.review.ReviewQueueUiState
import com.privovik.vaultlens.ui.review.ReviewQueueViewModel
import com.privovik.vaultlens.ui.review.SwipeableReviewCardColumnContent
import com.privovik.vaultlens.ui.settings.SnackbarMessageCollector
import com.privovik.vaultlens.ui.theme.VaultThemeExtras

/**
 * Review tab: pending AI detections as swipeable cards (right approves, left discards), with bulk
 * approval, editing, merging into an approved item and a full-size photo preview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun reviewContent(container: AppContainer, navController: NavHostController, entry: NavBackStackEntry) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so it survives
    // recomposition and keeps its state across them.
    val vm: ReviewQueueViewModel = viewModel(factory = ReviewQueueViewModel.Factory(container))
    val state by vm.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val semantic = VaultThemeExtras.semantic
    // Setting one of these to a non-null value opens the matching dialog below, and each way out
    // of that dialog sets it back to null.
    val editingItem = remember { mutableStateOf<ItemEntity?>(null) }
    val mergeSource = remember { mutableStateOf<ItemWithMedia?>(null) }
    // The search text is held apart from mergeSource and cleared only when a target is picked.
    // Cancelling leaves the text in place for the next merge dialog.
    val mergeQuery = remember { mutableStateOf("") }
    val previewPath = remember { mutableStateOf<String?>(null) }

    // Keyed on vm, so the snackbar collection starts once per view model instance and is cancelled
    // when this content leaves composition.
    LaunchedEffect(vm) { vm.snackbarMessages.collect(SnackbarMessageCollector(snackbarHostState)) }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Review Queue", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        text = "${state.pendingItems.size} pending · ${state.activeJobsCount} analysis job(s) running",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Disabled when no item reaches the threshold or while the view model reports
                    // it is busy. The threshold passed is the shared constant from
                    // ReviewQueueUiState, so the count on the label and the action use the same
                    // cutoff.
                    Button(
                        onClick = { vm.approveAllHighConfidence(ReviewQueueUiState.HIGH_CONFIDENCE_THRESHOLD) },
                        enabled = state.highConfidenceCount > 0 && !state.isBusy,
                    ) {
                        Text("Approve all high-confidence (${state.highConfidenceCount})")
                    }
                }
            }
            // Only the empty card is added; the header above still shows, with "0 pending".
            if (state.pendingItems.isEmpty()) {
                item {
                    EmptyStateCard(
                        icon = Icons.Default.CheckCircle,
                        title = "Nothing to review",
                        message = "Items the AI detects in your captures appear here for approval.",
                        actionText = "Back to Dashboard",
                        onAction = { navController.navigateToTopTab(TopLevelTab.DASHBOARD) },
                    )
                }
            }
            // Keyed by item id, so each card's remembered swipe and reasoning state stays with its
            // item when items above it are approved or removed.
            items(state.pendingItems, key = { it.item.id }) { iwm ->
                val reasoningExpanded = remember(iwm.item.id, ReasoningExpandedState)
                val swipeState = rememberSwipeToDismissBoxState()
                // A card swiped off the screen is acted on once it settles there.
                LaunchedEffect(swipeState.currentValue) {
                    // The effect restarts each time the settled value changes. A swipe to the
                    // right ends in StartToEnd and approves, a swipe to the left ends in
                    // EndToStart and discards, and Settled does nothing, so a drag released short
                    // of dismissal has no effect.
                    when (swipeState.currentValue) {
                        SwipeToDismissBoxValue.StartToEnd -> vm.approveItem(iwm.item.id, iwm.item.name)
                        SwipeToDismissBoxValue.EndToStart -> vm.discardItem(iwm.item.id, iwm.item.name)
                        SwipeToDismissBoxValue.Settled -> Unit
                    }
                }
                // backgroundContent is empty, so nothing is revealed behind a card while it is
                // dragged.
                SwipeToDismissBox(state = swipeState, backgroundContent = {}) {
                    Card {
                        // The card's buttons call the same approve and discard methods as the
                        // swipes, with the same id and name. Merge can come from a suggested
                        // target directly or from the picker, which opens by setting mergeSource.
                        SwipeableReviewCardColumnContent(
                            item = iwm.item,
                            itemWithMedia = iwm,
                            container = container,
                            onPreviewPhoto = { previewPath.value = iwm.primaryPhoto?.filePath },
                            semantic = semantic,
                            onMergeSuggested = { target -> vm.mergePendingIntoExisting(iwm.item.id, target.id, target.name) },
                            reasoningExpanded = reasoningExpanded,
                            onApprove = { vm.approveItem(iwm.item.id, iwm.item.name) },
                            onEdit = { editingItem.value = iwm.item },
                            hasApprovedTargets = state.approvedItems.isNotEmpty(),
                            onDiscard = { vm.discardItem(iwm.item.id, iwm.item.name) },
                            onPickMergeTarget = { mergeSource.value = iwm },
                        )
                    }
                }
            }
        }
    }

    // Both actions close the dialog before calling the view model. A plain save keeps the item
    // pending, and the secondary action saves and approves in one call.
    editingItem.value?.let { item ->
        ItemEditDialog(
            initialItem = item,
            locations = state.locations,
            defaultLocationId = item.locationId,
            defaultCurrency = state.defaultCurrency,
            highValueThreshold = state.highValueThreshold,
            onDismiss = { editingItem.value = null },
            onSave = { edited ->
                editingItem.value = null
                vm.saveEditedItem(edited, approveAfterSave = false)
            },
            secondaryActionLabel = "Save & Approve",
            onSecondaryAction = { edited ->
                editingItem.value = null
                vm.saveEditedItem(edited, approveAfterSave = true)
            },
        )
    }

    // The filter is rerun on each recomposition. An empty trimmed query keeps every approved item;
    // otherwise an item stays if its name, brand, model number or location path contains the
    // query, ignoring case. For example, "  tv " becomes "tv" and keeps an item named "Living room
    // TV".
    mergeSource.value?.let { source ->
        val query = mergeQuery.value.trim()
        val targets = state.approvedItems.filter {
            query.isEmpty() || listOf(it.item.name, it.item.brand, it.item.modelNumber, it.locationPath)
                .any { field -> field.contains(query, ignoreCase = true) }
        }
        // Closing the dialog and clearing the query happen before the merge is requested, so the
        // next merge starts with an empty search.
        val onSelectTarget: (ItemWithMedia) -> Unit = { target ->
            mergeSource.value = null
            mergeQuery.value = ""
            vm.mergePendingIntoExisting(source.item.id, target.item.id, target.item.name)
        }
        // confirmButton is empty: a merge starts only by tapping a row, and Cancel or tapping
        // outside just closes the picker.
        AlertDialog(
            onDismissRequest = { mergeSource.value = null },
            title = { Text("Merge \"${source.item.name}\" into…") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = mergeQuery.value,
                        onValueChange = MergeTargetQueryChange(mergeQuery),
                        label = { Text("Search approved items") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Capped at 360dp so a long list of targets scrolls inside the dialog instead
                    // of stretching it.
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Rows are addressed by index into the filtered targets, and the key and
                        // content-type lookups are built from that same list. This keeps each
                        // row's key and content type in line with the item it shows.
                        items(
                            count = targets.size,
                            key = MergeTargetKeyLookup(MergeTargetItemKey, targets),
                            contentType = MergeTargetContentTypeLookup(MergeTargetNoContentType, targets),
                        ) { index ->
                            Surface(
                                onClick = MergeTargetSelectAction(onSelectTarget, targets[index]),
                                content = { MergeTargetRow(targets[index], container)() },
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { mergeSource.value = null }) { Text("Cancel") } },
        )
    }

    // If the card has no primary photo, previewPath is set to null and no preview opens.
    previewPath.value?.let { path ->
        Dialog(onDismissRequest = { previewPath.value = null }) {
            // The clickable Box lets a tap on the photo itself close the preview, not only a tap
            // outside the dialog.
            Box(Modifier.clickable { previewPath.value = null }) {
                ItemThumbnail(
                    path = path,
                    mediaStorageHelper = container.mediaStorageHelper,
                    modifier = Modifier.fillMaxWidth(),
                    contentDescription = "Photo preview",
                )
            }
        }
    }
}
