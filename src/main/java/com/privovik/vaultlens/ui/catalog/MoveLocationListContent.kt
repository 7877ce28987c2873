/*
 * Renders a single-choice list of locations inside a lazy list, where tapping a row or its radio
 * button writes that location's id into a shared MutableState. Because the class is itself a
 * LazyListScope function, an instance can be passed directly as lazy-column content, and the
 * caller reads the choice from selectedId.
 */
package com.privovik.vaultlens.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privovik.vaultlens.domain.model.LocationRollup

internal class MoveLocationListContent(
    private val locations: List<LocationRollup>,
    private val selectedId: MutableState<Long?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying rows by location id keeps each row's identity stable when the list changes; ids
        // must be unique within locations, since lazy lists reject duplicate keys.
        lazyColumn.items(
            locations,
            key = { it.location.id },
        ) { rollup ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // Clip comes before clickable so the ripple follows the rounded corners,
                        // and padding comes after so the padded area still responds to taps.
                        selectedId.value = rollup.location.id
                    }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows as selected only when the shared id equals this row's id, so at most one
                // row is selected and a null selection leaves every row unselected.
                RadioButton(
                    selected = selectedId.value == rollup.location.id,
                    onClick = {
                        selectedId.value = rollup.location.id
                    },
                )
                Spacer(Modifier.width(6.dp))
                // Weight 1f gives the text column the width left after the radio button, so a long
                // breadcrumb is cut off with an ellipsis instead of overflowing the row.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = rollup.location.name,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = rollup.breadcrumbPath,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
