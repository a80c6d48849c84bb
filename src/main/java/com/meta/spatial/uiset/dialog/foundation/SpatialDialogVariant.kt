package com.meta.spatial.uiset.dialog.foundation

/**
 * The core visual layout variants for Spatial dialogs.
 *
 * Note: This enum is used for internal core logic. To display specialized dialogs with pre-defined
 * button layouts, use the dedicated public entry points: [com.meta.spatial.uiset.dialog.SimpleDialog],
 * [com.meta.spatial.uiset.dialog.InfoDialog], or [com.meta.spatial.uiset.dialog.ChoiceListDialog].
 *
 * @see DialogFoundation
 * @see Dialog
 */
internal enum class SpatialDialogVariant {
    /**
     * The standard layout used for [com.meta.spatial.uiset.dialog.SimpleDialog] without
     * a leading icon.
     */
    Basic,

    /**
     * The standard layout used for [com.meta.spatial.uiset.dialog.SimpleDialog] featuring
     * a leading icon.
     */
    Icon,

    /**
     * The wide layout used for [com.meta.spatial.uiset.dialog.ChoiceListDialog]
     * presenting a single-column list of selectable actions.
     */
    ChoiceList,

    /**
     * The layout used exclusively for [com.meta.spatial.uiset.dialog.InfoDialog].
     */
    Info,
}
