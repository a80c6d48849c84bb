/*
 * Four validation states for an input field, including one unspecified.
 */
package com.meta.spatial.uiset.input.foundation

enum class FieldValidationState {
  Valid,
  Invalid,
  Validating,
  Unspecified
}
