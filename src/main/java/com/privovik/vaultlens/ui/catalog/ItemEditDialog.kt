/*
 * Shows a full-screen dialog form for adding or editing one inventory item and turns the form into
 * an ItemEntity that is handed to the caller. ItemEditDialog owns every field as remembered state
 * seeded from the item being edited, derives the parsed quantity, prices and high-value flag on
 * each recomposition, and passes the states down to ItemEditDialogContent, which only writes them.
 * Save and the optional secondary action call buildValidatedEntity, which trims the text, keeps
 * bookkeeping fields from the original item and returns null on a blank name so no callback fires.
 * A separate date picker dialog is shown while a date field is active, converting between the
 * picker's UTC days and local midnight.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.privovik.vaultlens.data.local.ItemEntity
import com.privovik.vaultlens.domain.model.CurrencyConfig
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.ItemCondition
import com.privovik.vaultlens.domain.model.ItemStatus
import com.privovik.vaultlens.domain.model.LocationRollup
import com.privovik.vaultlens.ui.capture.LocationDropdownMenuBoxContent
import com.privovik.vaultlens.ui.components.localDayMillisToUtcPickerMillis
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Chip choices under the Category field; "General" is also the fallback category used when the
 * field is blank, both when seeding the form and when saving.
 */
private val CATEGORY_SUGGESTIONS = listOf(
    "Electronics", "Appliances", "Tools", "Furniture", "Jewelry", "Collectibles", "Sports", "General"
)

/**
 * A null initialItem means a new item; a non-null one seeds every field and supplies the id,
 * status and bookkeeping fields that buildValidatedEntity carries over. onSave and
 * onSecondaryAction only receive an entity that passed validation, and the dialog never closes
 * itself after either, so the caller decides whether to dismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemEditDialog(
    initialItem: ItemEntity?,
    locations: List<LocationRollup>,
    /**
     * The spot to pre-select in the Location picker when [initialItem] has no location.
     * When this is null too, the picker falls back to the first entry of [locations].
     */
    defaultLocationId: Long?,
    /** Default currency, used when [initialItem] has no currency of its own. */
    defaultCurrency: String,
    /**
     * Total value at or above which the saved item is stamped as
     * [ItemEntity.isHighValue].
     */
    highValueThreshold: Double,
    title: String = if (initialItem == null) "Add Item" else "Edit Item",
    onDismiss: () -> Unit,
    onSave: (ItemEntity) -> Unit,
    /**
     * Optional extra action and the label of its button.
     */
    secondaryActionLabel: String? = null,
    onSecondaryAction: ((ItemEntity) -> Unit)? = null
) {
    // Existing item's location, else the preferred default, else the first listed location.
    val resolvedDefaultLocId = remember(initialItem, defaultLocationId, locations) {
        // Null only when there is no existing location, no default and an empty locations list,
        // which leaves the picker with nothing selected.
        initialItem?.locationId
            ?: defaultLocationId
            ?: locations.firstOrNull()?.location?.id
    }
    val name = remember(initialItem) { mutableStateOf(initialItem?.name.orEmpty()) }
    // Also keyed on the resolved default, so if the locations list or default changes the resolved
    // id, the user's current pick is replaced by the new default.
    val locationId = remember(initialItem, resolvedDefaultLocId) { mutableStateOf(resolvedDefaultLocId) }
    // Both a missing and a blank stored category start as "General", so the matching chip shows as
    // selected.
    val category = remember(initialItem) { mutableStateOf(initialItem?.category?.ifBlank { "General" } ?: "General") }
    val brand = remember(initialItem) { mutableStateOf(initialItem?.brand.orEmpty()) }
    val modelNumber = remember(initialItem) { mutableStateOf(initialItem?.modelNumber.orEmpty()) }
    val serialNumber = remember(initialItem) { mutableStateOf(initialItem?.serialNumber.orEmpty()) }
    val description = remember(initialItem) { mutableStateOf(initialItem?.description.orEmpty()) }
    val quantity = remember(initialItem) {
        // A stored quantity of 0 or below is shown as "1", matching the floor applied when
        // parsing.
        mutableStateOf((initialItem?.quantity ?: 1).coerceAtLeast(1).toString())
    }
    val condition = remember(initialItem) { mutableStateOf(initialItem?.condition ?: ItemCondition.GOOD) }
    val currency = remember(initialItem, defaultCurrency) {
        // A new item starts in the default currency; editing keeps
        // whatever currency the item itself was recorded in.
        mutableStateOf(CurrencyConfig.normalizeCode(initialItem?.currency ?: defaultCurrency))
    }
    // Whole amounts lose their ".0" so the field reads like typed input, e.g. 250.0 shows as
    // "250"; a null price gives an empty field.
    val purchasePrice = remember(initialItem) {
        mutableStateOf(initialItem?.purchasePrice?.let { formatEditableNumber(it) } ?: "")
    }
    val replacementValue = remember(initialItem) {
        mutableStateOf(initialItem?.replacementValue?.let { formatEditableNumber(it) } ?: "")
    }
    val purchaseDateMillis = remember(initialItem) { mutableStateOf(initialItem?.purchaseDateMillis) }
    val warrantyExpiresAt = remember(initialItem) { mutableStateOf(initialItem?.warrantyExpiresAt) }
    val isScheduledRider = remember(initialItem) {
        mutableStateOf(initialItem?.isScheduledRider ?: false)
    }
    val notes = remember(initialItem) { mutableStateOf(initialItem?.notes.orEmpty()) }
    val tags = remember(initialItem) { mutableStateOf(initialItem?.tags.orEmpty()) }

    // Unkeyed, unlike the field states, so an error message outlives a change of initialItem until
    // the name is edited again.
    val nameError = remember { mutableStateOf<String?>(null) }

    val locationMenuExpanded = remember { mutableStateOf(false) }
    val conditionMenuExpanded = remember { mutableStateOf(false) }
    val currencyMenuExpanded = remember { mutableStateOf(false) }
    // Null while no picker is open; otherwise names the field the open picker writes to.
    val datePickerField = remember { mutableStateOf<EditDateField?>(null) }

    // Empty text, "0" or a digit string too long for Int all count as 1, so the total below never
    // uses zero or a negative quantity.
    val parsedQuantity: Int = (quantity.value.toIntOrNull() ?: 1).coerceAtLeast(1)
    // Text that does not parse, such as ".", and negative values both give null, which is saved as
    // no price rather than rejected.
    val parsedPurchasePrice: Double? =
        purchasePrice.value.trim().toDoubleOrNull()?.takeIf { v -> v >= 0.0 }
    val parsedReplacementValue: Double? =
        replacementValue.value.trim().toDoubleOrNull()?.takeIf { v -> v >= 0.0 }
    // Replacement value wins over purchase price and is per unit: replacement "250" with quantity
    // "4" gives 1000.0, and with a threshold of 1000.0 the item counts as high value; with neither
    // price set the total is 0.0.
    val effectiveTotal = (parsedReplacementValue ?: parsedPurchasePrice ?: 0.0) * parsedQuantity
    /**
     * The high-value flag is derived from the CURRENT form values, not from
     * initialItem.isHighValue. Rider always wins.
     */
    val computedHighValue: Boolean =
        isScheduledRider.value || effectiveTotal >= highValueThreshold

    // Turning off the platform width lets the Surface span the screen, keeping only its own 16dp
    // side padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // Passing the MutableState objects themselves lets the content write fields directly,
            // while the derived values arrive as plain snapshots recomputed here on every
            // recomposition.
            ItemEditDialogContent(
                title = title,
                computedHighValue = computedHighValue,
                isScheduledRiderState = isScheduledRider,
                nameState = name,
                locations = locations,
                categoryState = category,
                serialNumberState = serialNumber,
                replacementValueTextState = replacementValue,
                descriptionState = description,
                notesState = notes,
                tagsState = tags,
                nameErrorState = nameError,
                selectedLocationIdState = locationId,
                locationDropdownExpandedState = locationMenuExpanded,
                brandState = brand,
                modelNumberState = modelNumber,
                quantityTextState = quantity,
                conditionDropdownExpandedState = conditionMenuExpanded,
                conditionState = condition,
                purchasePriceTextState = purchasePrice,
                currencyDropdownExpandedState = currencyMenuExpanded,
                currencyState = currency,
                purchaseDateMillisState = purchaseDateMillis,
                warrantyExpiresAtState = warrantyExpiresAt,
                activeDatePickerState = datePickerField,
                secondaryActionLabel = secondaryActionLabel,
                onSecondaryAction = onSecondaryAction,
                initialItem = initialItem,
                parsedQuantity = parsedQuantity,
                parsedPurchase = parsedPurchasePrice,
                parsedReplacement = parsedReplacementValue,
                onSave = onSave,
                onDismiss = onDismiss
            )
        }
    }

    // Calendar picker for whichever date field is active, shown in its own dialog.
    datePickerField.value?.let { field ->
        val initialUtcMillis = when (field) {
            // Converts the stored local-day millis into the picker's day; rememberDatePickerState
            // below takes this as its initial selection.
            EditDateField.PURCHASE_DATE -> localDayMillisToUtcPickerMillis(purchaseDateMillis.value)
            EditDateField.WARRANTY_EXPIRY -> localDayMillisToUtcPickerMillis(warrantyExpiresAt.value)
        }
        // Created inside the let block, so the state leaves composition when the picker closes and
        // each opening starts from the field's current value.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = initialUtcMillis)

        // Remembered so the same lambda serves both the outside-tap dismiss and the Cancel button;
        // either path closes the picker without writing a date.
        val onPickerDismiss = remember { { datePickerField.value = null } }
        DatePickerDialog(
            onDismissRequest = onPickerDismiss,
            confirmButton = {
                TextButton(onClick = {
                    // Commit the confirmed date, then close the picker.
                    val selected = utcPickerMillisToLocalDayMillis(pickerState.selectedDateMillis)
                    when (field) {
                        // The picker's UTC day is stored as the local day's midnight. A null
                        // selection clears the field.
                        EditDateField.PURCHASE_DATE -> purchaseDateMillis.value = selected
                        EditDateField.WARRANTY_EXPIRY -> warrantyExpiresAt.value = selected
                    }
                    datePickerField.value = null
                }) {
                    Text(text = "OK")
                }
            },
            dismissButton = {
                TextButton(onClick = onPickerDismiss) {
                    Text(text = "Cancel")
                }
            }
        ) {
            // Only the picker's selection is read, and only when OK is pressed; moving through the
            // calendar changes nothing in the form.
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Validate and build an [ItemEntity] from the form's current field state.
 * Sets [nameError] when the name is blank. Returns null on validation failure.
 */
internal fun buildValidatedEntity(
    initialItem: ItemEntity?,
    parsedQuantity: Int,
    parsedPurchase: Double?,
    parsedReplacement: Double?,
    computedHighValue: Boolean,
    name: String,
    nameError: MutableState<String?>,
    locationId: Long?,
    category: String,
    brand: String,
    modelNumber: String,
    serialNumber: String,
    description: String,
    condition: ItemCondition,
    currency: String,
    purchaseDateMillis: Long?,
    warrantyExpiresAt: Long?,
    isScheduledRider: Boolean,
    notes: String,
    tags: String
): ItemEntity? {
    // Only the name is checked; every other field is accepted as given, with blanks and unparsed
    // numbers already reduced to defaults or null by the caller.
    val trimmedName = name.trim()
    if (trimmedName.isBlank()) {
        // The content's name field shows this as its error text until the next keystroke clears
        // it.
        nameError.value = "Item name is required"
        return null
    }
    // One timestamp for both stamps, so a new item is saved with createdAt equal to updatedAt.
    val now = System.currentTimeMillis()
    // An id of 0 marks a new item; status, price source, AI fields, source job, duplicate link and
    // createdAt come from initialItem untouched because the form has no fields for them.
    return ItemEntity(
        id = initialItem?.id ?: 0,
        locationId = locationId,
        name = trimmedName,
        category = category.trim().ifBlank { "General" },
        brand = brand.trim(),
        modelNumber = modelNumber.trim(),
        serialNumber = serialNumber.trim(),
        description = description.trim(),
        quantity = parsedQuantity,
        condition = condition,
        status = initialItem?.status ?: ItemStatus.APPROVED,
        currency = CurrencyConfig.normalizeCode(currency),
        purchasePrice = parsedPurchase,
        replacementValue = parsedReplacement,
        purchaseDateMillis = purchaseDateMillis,
        warrantyExpiresAt = warrantyExpiresAt,
        isHighValue = computedHighValue,
        isScheduledRider = isScheduledRider,
        priceSourceUrl = initialItem?.priceSourceUrl,
        priceUpdatedAt = initialItem?.priceUpdatedAt,
        notes = notes.trim(),
        tags = tags.trim(),
        aiConfidence = initialItem?.aiConfidence,
        aiReasoning = initialItem?.aiReasoning.orEmpty(),
        sourceJobId = initialItem?.sourceJobId,
        possibleDuplicateOfId = initialItem?.possibleDuplicateOfId,
        createdAt = initialItem?.createdAt ?: now,
        updatedAt = now
    )
}

/**
 * Read-only date field. Its trailing buttons pick a date ([onPick]) or clear it
 * ([onClear], shown only while a date is set).
 */
@Composable
internal fun DateSelectorField(
    label: String,
    valueMillis: Long?,
    onPick: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The no-op onValueChange and readOnly make the field display only; the date changes solely
    // through the two trailing buttons.
    OutlinedTextField(
        value = Formatters.formatDate(valueMillis, fallback = "Not set"),
        onValueChange = { },
        modifier = modifier,
        label = { Text(label) },
        readOnly = true,
        singleLine = true,
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clear button appears only while a date is set, so clearing an empty field is
                // never offered.
                if (valueMillis != null) {
                    IconButton(onClick = onClear) { ClearDateIcon(label = label) }
                }
                // The field's label is also passed to both icons, giving each button a distinct
                // spoken description such as "Pick Purchase Date".
                IconButton(onClick = onPick) { CalendarDateIcon(label = label) }
            }
        }
    )
}

/**
 * Accept only non-negative decimal input: digits plus at most one decimal point,
 * no signs and no grouping separators.
 */
internal fun filterDecimalInput(raw: String): String {
    // Keeps characters in order while dropping the rest: "-1,234.5.6" loses the sign and comma,
    // keeps the first dot and drops the second, giving "1234.56".
    val out = StringBuilder()
    var seenDot = false
    for (c in raw) {
        when {
            c.isDigit() -> out.append(c)
            // The flag keeps only the first dot, so "1..2" becomes "1.2" and later dots never
            // reach the output.
            c == '.' && !seenDot -> {
                seenDot = true
                out.append(c)
            }
            // Everything else — signs, separators, letters, whitespace — is dropped.
        }
    }
    // An input with no digits or dot returns an empty string, which the price parsing treats as no
    // value.
    return out.toString()
}

/**
 * Format a Double as an editable numeric string, dropping the fraction of whole
 * numbers. `1234.0` -> "1234", `1234.5` -> "1234.5".
 */
private fun formatEditableNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * The inverse of [localDayMillisToUtcPickerMillis]: the picker's UTC-midnight day becomes local
 * midnight of the same calendar day, the form [Formatters.formatDate] reads back. Null stays null.
 */
internal fun utcPickerMillisToLocalDayMillis(utcPickerMillis: Long?): Long? =
    utcPickerMillis?.let {
        // Only the UTC calendar date is kept, then placed at the start of that date in the device
        // zone: 86_400_000 is UTC midnight one day after the epoch, and in a zone two hours ahead
        // of UTC the same calendar day starts at 79_200_000.
        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

/**
 * The label is folded into the description so screen readers can tell the clear buttons of the two
 * date fields apart.
 */
@Composable
internal fun ClearDateIcon(label: String) {
    Icon(Icons.Default.Clear, contentDescription = "Clear $label")
}

/**
 * Same pattern as the clear icon, naming the date field this button opens the picker for.
 */
@Composable
internal fun CalendarDateIcon(label: String) {
    Icon(Icons.Default.CalendarToday, contentDescription = "Pick $label")
}

/**
 * The form itself. Every field writes the dialog's own state; Save and the secondary action build
 * the entity through [buildValidatedEntity], which flags a blank name instead of saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ItemEditDialogContent(
    title: String,
    computedHighValue: Boolean,
    isScheduledRiderState: MutableState<Boolean>,
    nameState: MutableState<String>,
    locations: List<LocationRollup>,
    categoryState: MutableState<String>,
    serialNumberState: MutableState<String>,
    replacementValueTextState: MutableState<String>,
    descriptionState: MutableState<String>,
    notesState: MutableState<String>,
    tagsState: MutableState<String>,
    nameErrorState: MutableState<String?>,
    selectedLocationIdState: MutableState<Long?>,
    locationDropdownExpandedState: MutableState<Boolean>,
    brandState: MutableState<String>,
    modelNumberState: MutableState<String>,
    quantityTextState: MutableState<String>,
    conditionDropdownExpandedState: MutableState<Boolean>,
    conditionState: MutableState<ItemCondition>,
    purchasePriceTextState: MutableState<String>,
    currencyDropdownExpandedState: MutableState<Boolean>,
    currencyState: MutableState<String>,
    purchaseDateMillisState: MutableState<Long?>,
    warrantyExpiresAtState: MutableState<Long?>,
    activeDatePickerState: MutableState<EditDateField?>,
    secondaryActionLabel: String?,
    onSecondaryAction: ((ItemEntity) -> Unit)?,
    initialItem: ItemEntity?,
    parsedQuantity: Int,
    parsedPurchase: Double?,
    parsedReplacement: Double?,
    onSave: (ItemEntity) -> Unit,
    onDismiss: () -> Unit
) {
    // Rebuilt on every recomposition, so the parsed numbers and high-value flag it captures match
    // the latest text; the state values are read only when a button invokes it.
    val buildEntity = {
        buildValidatedEntity(
            initialItem, parsedQuantity, parsedPurchase, parsedReplacement, computedHighValue,
            nameState.value, nameErrorState, selectedLocationIdState.value, categoryState.value,
            brandState.value, modelNumberState.value, serialNumberState.value, descriptionState.value,
            conditionState.value, currencyState.value, purchaseDateMillisState.value,
            warrantyExpiresAtState.value, isScheduledRiderState.value, notesState.value, tagsState.value
        )
    }
    // One KeyboardOptions value shared by both price fields.
    val decimalKeyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // Typing clears the name error straight away, so the message only shows between a failed
        // save and the next edit.
        OutlinedTextField(
            value = nameState.value,
            onValueChange = {
                nameState.value = it
                nameErrorState.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            isError = nameErrorState.value != null,
            supportingText = nameErrorState.value?.let { error -> { Text(error) } },
            singleLine = true
        )
        // The expanded flag lives in the dialog's state, so the menu's open state survives
        // recomposition of this content.
        ExposedDropdownMenuBox(
            expanded = locationDropdownExpandedState.value,
            onExpandedChange = { locationDropdownExpandedState.value = it }
        ) {
            // The selected entry is looked up by id each time; an id with no match in locations
            // passes null. The returned content is invoked with this box's scope.
            LocationDropdownMenuBoxContent(
                locations.firstOrNull { it.location.id == selectedLocationIdState.value },
                locations,
                locationDropdownExpandedState,
                selectedLocationIdState
            ).invoke(this)
        }
        // Free text; the chips below only fill it in, and any value typed here is kept as typed
        // apart from trimming on save.
        OutlinedTextField(
            value = categoryState.value,
            onValueChange = { categoryState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Category") },
            singleLine = true
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A chip is marked selected for any case of its word, so "tools" highlights "Tools";
            // tapping a chip writes its exact spelling.
            CATEGORY_SUGGESTIONS.forEach { suggestion ->
                FilterChip(
                    selected = categoryState.value.equals(suggestion, ignoreCase = true),
                    onClick = { categoryState.value = suggestion },
                    label = { Text(suggestion) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = brandState.value, onValueChange = { brandState.value = it },
                modifier = Modifier.weight(1f), label = { Text("Brand") }, singleLine = true
            )
            OutlinedTextField(
                value = modelNumberState.value, onValueChange = { modelNumberState.value = it },
                modifier = Modifier.weight(1f), label = { Text("Model") }, singleLine = true
            )
        }
        OutlinedTextField(
            value = serialNumberState.value, onValueChange = { serialNumberState.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Serial Number") }, singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non-digits are stripped as typed, so no sign or decimal point can be entered; an
            // emptied field is allowed and counts as 1.
            OutlinedTextField(
                value = quantityTextState.value,
                onValueChange = { quantityTextState.value = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f),
                label = { Text("Quantity") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The enum's displayName is both the field text and each option label; the chosen
            // value itself is kept in conditionState.
            EditDropdownField(
                label = "Condition",
                value = conditionState.value.displayName,
                expandedState = conditionDropdownExpandedState,
                options = ItemCondition.entries,
                optionLabel = { it.displayName },
                onSelect = { conditionState.value = it },
                modifier = Modifier.weight(1f)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The handler object built over the state is the field's only writer; the text it
            // leaves behind is parsed by ItemEditDialog on the next recomposition.
            OutlinedTextField(
                value = purchasePriceTextState.value,
                onValueChange = PurchasePriceInputHandler(purchasePriceTextState),
                modifier = Modifier.weight(1f),
                label = { Text("Purchase Price") },
                keyboardOptions = decimalKeyboard,
                singleLine = true
            )
            // The field shows only the code, the menu shows code and symbol, and picking stores
            // the code, which is normalized again when the entity is built.
            EditDropdownField(
                label = "Currency",
                value = currencyState.value,
                expandedState = currencyDropdownExpandedState,
                options = CurrencyConfig.entries,
                optionLabel = { "${it.code} (${it.symbol})" },
                onSelect = { currencyState.value = it.code },
                modifier = Modifier.weight(1f)
            )
        }
        // The value is per unit: ItemEditDialog multiplies it by quantity when deciding the
        // high-value flag, but it is saved unmultiplied.
        OutlinedTextField(
            value = replacementValueTextState.value,
            onValueChange = ReplacementValueInputHandler(replacementValueTextState),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Replacement Value (each)") },
            keyboardOptions = decimalKeyboard,
            singleLine = true
        )
        // Both date fields share activeDatePickerState, so only one picker can be open; its OK
        // button writes back to whichever field opened it.
        DateSelectorField(
            label = "Purchase Date",
            valueMillis = purchaseDateMillisState.value,
            onPick = OpenPurchaseDatePicker(activeDatePickerState),
            onClear = ClearPurchaseDate(purchaseDateMillisState),
            modifier = Modifier.fillMaxWidth()
        )
        DateSelectorField(
            label = "Warranty Expires",
            valueMillis = warrantyExpiresAtState.value,
            onPick = OpenWarrantyDatePicker(activeDatePickerState),
            onClear = ClearWarrantyDate(warrantyExpiresAtState),
            modifier = Modifier.fillMaxWidth()
        )
        // Description and notes are multi-line fields with a two-line minimum; they are trimmed on
        // save like the single-line fields.
        OutlinedTextField(
            value = descriptionState.value, onValueChange = DescriptionInputHandler(descriptionState),
            modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, minLines = 2
        )
        OutlinedTextField(
            value = notesState.value, onValueChange = NotesInputHandler(notesState),
            modifier = Modifier.fillMaxWidth(), label = { Text("Notes") }, minLines = 2
        )
        OutlinedTextField(
            value = tagsState.value, onValueChange = { tagsState.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Tags") }, singleLine = true
        )
        // The rider toggle writes the same state that forces computedHighValue to true.
        ScheduledRiderRow(isScheduledRiderState)
        // The notice follows the live form values, so it appears or disappears as prices, quantity
        // or the rider toggle change, before anything is saved.
        if (computedHighValue) {
            Text(
                "Saved as a high-value item",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // Cancel goes straight to onDismiss without building or validating, so edits are dropped.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // Shown only when both label and callback are given; it validates the same way as
            // Save.
            if (secondaryActionLabel != null && onSecondaryAction != null) {
                TextButton(onClick = { buildEntity()?.let(onSecondaryAction) }) { Text(secondaryActionLabel) }
            }
            // A blank name makes buildEntity return null, so onSave is skipped and the name field
            // shows its error instead.
            Button(onClick = { buildEntity()?.let(onSave) }) { Text("Save") }
        }
    }
}

/** Read-only field that opens a menu of [options]; picking one closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> EditDropdownField(
    label: String,
    value: String,
    expandedState: MutableState<Boolean>,
    options: List<T>,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller owns the expanded flag, so the same state can be reset from outside and persists
    // across recompositions of this field.
    ExposedDropdownMenuBox(
        expanded = expandedState.value,
        onExpandedChange = { expandedState.value = it },
        modifier = modifier
    ) {
        // PrimaryNotEditable makes the whole read-only field a tap target for the menu instead of
        // a text input.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedState.value) },
            singleLine = true
        )
        // Tapping outside closes the menu without calling onSelect, so the value stays as it was.
        ExposedDropdownMenu(expanded = expandedState.value, onDismissRequest = { expandedState.value = false }) {
            // onSelect runs before the menu closes, so the new value and the closed menu take
            // effect together on the next recomposition.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = {
                        onSelect(option)
                        expandedState.value = false
                    }
                )
            }
        }
    }
}
