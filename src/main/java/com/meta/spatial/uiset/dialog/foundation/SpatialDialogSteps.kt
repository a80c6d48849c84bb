package com.meta.spatial.uiset.dialog.foundation

/**
 * Represents a sequential step indicator for a multi-step dialog presentation.
 *
 * When using a [SpatialChoiceListDialog], providing an instance of this
 * class to the dialog will render a dot-based progress indicator directly beneath the content area.
 *
 * @property current The zero-based index representing the currently active step category.
 * @property total The total number of step categories in the sequence.
 */
data class SpatialDialogSteps(val current: Int, val total: Int)
