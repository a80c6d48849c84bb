package com.meta.spatial.uiset.dropdown

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.meta.spatial.uiset.dropdown.foundation.DropdownImpl
import com.meta.spatial.uiset.dropdown.foundation.DropdownInitialBehavior
import com.meta.spatial.uiset.dropdown.foundation.DropdownPillVariant
import com.meta.spatial.uiset.dropdown.foundation.SpatialDropdownItem

/**
 * A standard pill-shaped dropdown control with a text label and an internal expansion arrow.
 *
 * A [SpatialDropdown] guides users through a predefined list of selectable [SpatialDropdownItem]s.
 * It is best suited for scenarios where users select a single option from a set of items, such as
 * categories, follow options, or settings. For single-action menus triggered by an IconButton or
 * a DropdownButton, consider using
 * [com.meta.spatial.uiset.dropdownmenu.SpatialDropdownMenu] instead.
 *
 * When selected, the control expands into a [com.meta.spatial.uiset.menu.SpatialMenu] with a
 * [com.meta.spatial.uiset.menu.foundation.MenuLayout] by mapping [SpatialDropdownItem]s to
 * [com.meta.spatial.uiset.menu.foundation.MenuLayoutRow]s.
 *
 * Example:
 * ```
 * val dropdownItems = listOf(
 *     SpatialDropdownItem(Monoline.PersonOutline, "Option 1"),
 *     SpatialDropdownItem(Monoline.PersonOutline, "Option 2"),
 *     SpatialDropdownItem(Monoline.PersonOutline, "Option 3"),
 * )
 *
 * // Simple usage
 * SpatialDropdown(
 *     dropdownItems,
 *     onItemSelected = { item -> ... },
 *     title = "Option 1",
 * )
 * ```
 *
 * @param items The list of selectable [SpatialDropdownItem]s that the menu will display.
 * @param onItemSelected Callback invoked when the user selects a value from the menu.
 * @param modifier Modifier applied to the outer Box of the [SpatialDropdown].
 * @param filled Toggle the background appearance between [DropdownPillVariant.Standard.Filled] and
 *     [DropdownPillVariant.Standard.Borderless].
 * @param leading An optional leading icon.
 * @param title The primary title text.
 * @param subtitle The secondary text or sublabel.
 * @param enabled Whether or not the [SpatialDropdown] is interactive.
 * @param selectedItem The state of the selected item, if it exists.
 * @param clearable Whether or not the [SpatialDropdown] is clearable.
 * @param menuModifier Modifier applied to the SpatialMenu.
 * @param readOnly Whether or not the [SpatialDropdown] menu overlay should be read-only.
 * @see DropdownImpl
 * @see SpatialPopover
 * @see SpatialDropdownItem
 * @see com.meta.spatial.uiset.menu.SpatialMenu
 * @see com.meta.spatial.uiset.dropdownmenu.SpatialDropdownMenu
 */
@Composable
fun SpatialDropdown(
    items: List<SpatialDropdownItem>,
    onItemSelected: (SpatialDropdownItem) -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    title: String? = null,
    subtitle: String? = null,
    enabled: Boolean = true,
    selectedItem: SpatialDropdownItem? = null,
    clearable: Boolean = true,
    menuModifier: Modifier = Modifier,
    readOnly: Boolean = false,
) {
    // The interaction source is created here rather than taken as a parameter, and remember keeps
    // a single instance for as long as this call stays in the composition. Creating a fresh
    // MutableInteractionSource on every recomposition would give DropdownImpl a new object each
    // time and discard any press or hover interactions already emitted. The filled flag only
    // chooses between the two Standard pill variants, Filled and Borderless. The initial behavior
    // is always ShowPlaceholder for this entry point. Every other argument, including a null
    // title, subtitle or selectedItem, is passed through unchanged.
    DropdownImpl(
        modifier = modifier,
        variant =
            if (filled) DropdownPillVariant.Standard.Filled else DropdownPillVariant.Standard.Borderless,
        icon = leading,
        title = title,
        subtitle = subtitle,
        initialBehavior = DropdownInitialBehavior.ShowPlaceholder,
        items = items,
        enabled = enabled,
        selectedItem = selectedItem,
        onItemSelected = onItemSelected,
        interactionSource = remember { MutableInteractionSource() },
        menuModifier = menuModifier,
        readOnly = readOnly,
    )
}

/**
 * A pill-shaped dropdown control with a leading icon and an internal expansion arrow.
 *
 * A [SpatialIconDropdown] guides users through a predefined list of selectable [SpatialDropdownItem]
 * icons. It is best suited for scenarios where users select a single option from a set of items, such as
 * categories, follow options, or settings. For single-action menus triggered by an IconButton or
 * a DropdownButton, consider using
 * [com.meta.spatial.uiset.dropdownmenu.SpatialDropdownMenu] instead.
 *
 * When selected, the control expands into a [com.meta.spatial.uiset.menu.SpatialMenu] with a
 * [com.meta.spatial.uiset.menu.foundation.MenuLayout] by mapping [SpatialDropdownItem]s to
 * [com.meta.spatial.uiset.menu.foundation.MenuLayoutRow]s.
 *
 * Example:
 * ```
 * val dropdownItems = listOf(
 *     SpatialDropdownItem(Monoline.PersonOutline),
 *     SpatialDropdownItem(Monoline.PersonOutline),
 *     SpatialDropdownItem(Monoline.PersonOutline),
 * )
 *
 * // Simple usage
 * SpatialIconDropdown(
 *     Monoline.PersonOutline,
 *     dropdownItems,
 *     onItemSelected = { item -> ... }
 * )
 * ```
 *
 * @param icon A non-interactive icon for the start of the item. By default, the icon will not tint.
 *   If you want it to match the icon style, add `Modifier.colorIcon(LocalContentColor.current)`
 *   to your custom integration or directly to the icon.
 * @param items The list of selectable [SpatialDropdownItem]s that the menu will display.
 * @param onItemSelected Callback invoked when the user selects a value from the menu.
 * @param modifier Modifier applied to the outer Box of the [SpatialIconDropdown].
 * @param filled Toggle the background appearance between [DropdownPillVariant.Icon.Filled] and
 *     [DropdownPillVariant.Icon.Borderless].
 * @param enabled Whether or not the [SpatialIconDropdown] is interactive.
 * @param selectedItem The state of the selected item, if it exists.
 * @param clearable Whether or not the [SpatialIconDropdown] is clearable.
 * @param menuModifier Modifier applied to the SpatialMenu.
 * @param readOnly Whether or not the [SpatialIconDropdown] menu overlay should be read-only.
 * @see DropdownImpl
 * @see SpatialPopover
 * @see SpatialDropdownItem
 * @see com.meta.spatial.uiset.menu.SpatialMenu
 * @see com.meta.spatial.uiset.dropdownmenu.SpatialDropdownMenu
 */
@Composable
fun SpatialIconDropdown(
    icon: @Composable () -> Unit,
    items: List<SpatialDropdownItem>,
    onItemSelected: (SpatialDropdownItem) -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    enabled: Boolean = true,
    selectedItem: SpatialDropdownItem? = null,
    clearable: Boolean = true,
    menuModifier: Modifier = Modifier,
    readOnly: Boolean = false,
) {
    // This entry point shares DropdownImpl with SpatialDropdown but passes the caller's icon in
    // the icon slot and always passes null for title and subtitle, so it offers no way to
    // supply text. It differs from the standard pill only in using the Icon variant pair and in
    // choosing DropdownInitialBehavior.ShowIcon instead of ShowPlaceholder. The remaining
    // arguments are forwarded unchanged. The interaction source is remembered for the same reason
    // as in SpatialDropdown: one instance must persist across recompositions.
    DropdownImpl(
        modifier = modifier,
        variant =
            if (filled) DropdownPillVariant.Icon.Filled else DropdownPillVariant.Icon.Borderless,
        icon = icon,
        title = null,
        subtitle = null,
        initialBehavior = DropdownInitialBehavior.ShowIcon,
        items = items,
        enabled = enabled,
        selectedItem = selectedItem,
        onItemSelected = onItemSelected,
        interactionSource = remember { MutableInteractionSource() },
        menuModifier = menuModifier,
        readOnly = readOnly,
    )
}
