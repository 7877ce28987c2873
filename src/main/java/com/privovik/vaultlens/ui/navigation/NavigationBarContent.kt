/*
 * Fills a navigation bar row with one item for each TopLevelTab entry, in enum order. An item is
 * selected only when the current route string exactly equals the tab's route pattern, and that
 * choice also picks the selected or unselected icon. Clicking an item calls navigateToTopTab for
 * its tab. Only the review tab can carry a badge, which is driven by the pending review count
 * state.
 */
package com.privovik.vaultlens.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController

internal class NavigationBarContent(
    private val currentRoute: String?,
    private val navController: NavHostController,
    private val pendingReviewCount: State<Int>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        TopLevelTab.entries.forEach { tab ->
            val selected = currentRoute == tab.routePattern
            rowScope.NavigationBarItem(
                selected = selected,
                onClick = onTabClick(tab, navController),
                icon = {
                    val iconVector = if (selected) tab.selectedIcon else tab.unselectedIcon
                    if (tab == TopLevelTab.REVIEW && pendingReviewCount.value > 0) {
                        BadgedBox(
                            badge = {
                                Badge {
                                    Text(
                                        text = if (pendingReviewCount.value > 99) {
                                            "99+"
                                        } else {
                                            pendingReviewCount.value.toString()
                                        },
                                    )
                                }
                            },
                        ) {
                            Icon(
                                imageVector = iconVector,
                                contentDescription = tab.label,
                            )
                        }
                    } else {
                        Icon(
                            imageVector = iconVector,
                            contentDescription = tab.label,
                        )
                    }
                },
                label = {
                    Text(
                        text = tab.label,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                },
            )
        }
    }
}

/**
 * Each tab gets its own click lambda, which captures that tab so the item navigates to it.
 */
private fun onTabClick(tab: TopLevelTab, navController: NavHostController): () -> Unit =
    { navController.navigateToTopTab(tab) }
