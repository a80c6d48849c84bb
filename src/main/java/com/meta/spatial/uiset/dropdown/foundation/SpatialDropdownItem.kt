package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable

/**
 * Represents an item in a dropdown menu.
 *
 * @param leading An optional composable for content to display before `icon`.
 * @param icon An optional composable for the icon to display before `title` and `subtitle`.
 * @param title The main title of the item.
 * @param enabled Whether the item is enabled.
 * @param subtitle An optional additional text displayed below `title`.
 * @param suffix An optional composable for content to display after `title` and `subtitle`.
 */
data class SpatialDropdownItem(
    val leading: @Composable (() -> Unit)? = null,
    val icon: @Composable (() -> Unit)? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val enabled: Boolean = true,
    val suffix: @Composable (() -> Unit)? = null
)
