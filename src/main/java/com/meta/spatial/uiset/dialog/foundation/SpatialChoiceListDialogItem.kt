package com.meta.spatial.uiset.dialog.foundation

import androidx.compose.runtime.Composable

/**
 * Defines the content and interaction state for a single item within a [SpatialChoiceListDialog].
 *
 * @property leading A non-interactive icon for the start of the item. By default, the icon will
 *   not tint. If you want it to match the icon style, add `Modifier.colorIcon(LocalContentColor.current)`
 *   to your custom integration or directly to the icon.
 * @property title The primary text label for the option.
 * @property subtitle The secondary descriptive text for the option.
 * @property enabled Whether this option is interactive. If `false`, the item is rendered with
 *   disabled content colors to indicate its unavailability.
 */
data class SpatialChoiceListDialogItem(
    val leading: @Composable () -> Unit,
    val title: String,
    val subtitle: String,
    val enabled: Boolean = true,
)
