/*
 * Holds the selected and unselected background, primary and secondary colors for a side navigation
 * item and turns them into animated Compose color states. The constructor is internal, so code
 * outside the module gets new instances through copy, where Color.Unspecified means keep the
 * current color. Each of the three color functions picks the selected or unselected color from a
 * boolean and animates toward it with a tween. Because they call animateColorAsState, they must
 * run inside composition. equals and hashCode cover all six colors, so separately built instances
 * holding the same colors compare equal.
 */
package com.meta.spatial.uiset.navigation.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

/**
 * Length in milliseconds of every color transition in this class.
 */
private const val SideNavItemAnimationDuration = 100

class SideNavItemColors
internal constructor(
    val selectedBackgroundColor: Color,
    val selectedPrimaryColor: Color,
    val selectedSecondaryColor: Color,
    val unselectedBackgroundColor: Color,
    val unselectedPrimaryColor: Color,
    val unselectedSecondaryColor: Color
) {

  // Unspecified arguments fall back to this instance's colors.
  fun copy(
      selectedBackgroundColor: Color = this.selectedBackgroundColor,
      selectedPrimaryColor: Color = this.selectedPrimaryColor,
      selectedSecondaryColor: Color = this.selectedSecondaryColor,
      unselectedBackgroundColor: Color = this.unselectedBackgroundColor,
      unselectedPrimaryColor: Color = this.unselectedPrimaryColor,
      unselectedSecondaryColor: Color = this.unselectedSecondaryColor,
  ): SideNavItemColors =
      SideNavItemColors(
          selectedBackgroundColor.takeOrElse { this.selectedBackgroundColor },
          selectedPrimaryColor.takeOrElse { this.selectedPrimaryColor },
          selectedSecondaryColor.takeOrElse { this.selectedSecondaryColor },
          unselectedBackgroundColor.takeOrElse { this.unselectedBackgroundColor },
          unselectedPrimaryColor.takeOrElse { this.unselectedPrimaryColor },
          unselectedSecondaryColor.takeOrElse { this.unselectedSecondaryColor }
      )

  // When enabled is true, a non-null color overrides selectedBackgroundColor. When enabled is
  // false, the override is ignored. For example, backgroundColor(true, null) animates to
  // selectedBackgroundColor, and backgroundColor(false, Color.Red) animates to
  // unselectedBackgroundColor.
  @Composable
  internal fun backgroundColor(enabled: Boolean, color: Color? = null): State<Color> =
      animateColorAsState(
          targetValue =
              if (enabled) color ?: selectedBackgroundColor else unselectedBackgroundColor,
          animationSpec = tween(durationMillis = SideNavItemAnimationDuration)
      )

  // Targets selectedPrimaryColor when enabled is true and unselectedPrimaryColor otherwise;
  // flipping enabled starts a new 100 ms transition.
  @Composable
  internal fun primaryColor(enabled: Boolean): State<Color> =
      animateColorAsState(
          targetValue = if (enabled) selectedPrimaryColor else unselectedPrimaryColor,
          animationSpec = tween(durationMillis = SideNavItemAnimationDuration)
      )

  // Same selection rule as primaryColor, applied to the secondary pair.
  @Composable
  internal fun secondaryColor(enabled: Boolean): State<Color> =
      animateColorAsState(
          targetValue = if (enabled) selectedSecondaryColor else unselectedSecondaryColor,
          animationSpec = tween(durationMillis = SideNavItemAnimationDuration)
      )

  // Compares all six colors by value rather than by identity.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SideNavItemColors) return false

    if (selectedBackgroundColor != other.selectedBackgroundColor) return false
    if (selectedPrimaryColor != other.selectedPrimaryColor) return false
    if (selectedSecondaryColor != other.selectedSecondaryColor) return false
    if (unselectedBackgroundColor != other.unselectedBackgroundColor) return false
    if (unselectedPrimaryColor != other.unselectedPrimaryColor) return false
    if (unselectedSecondaryColor != other.unselectedSecondaryColor) return false

    return true
  }

  // Combines the same six fields that equals compares, multiplying by 31 at each step, so equal
  // instances always hash alike.
  override fun hashCode(): Int {
    var result = selectedBackgroundColor.hashCode()
    result = 31 * result + unselectedBackgroundColor.hashCode()
    result = 31 * result + selectedPrimaryColor.hashCode()
    result = 31 * result + selectedSecondaryColor.hashCode()
    result = 31 * result + unselectedPrimaryColor.hashCode()
    result = 31 * result + unselectedSecondaryColor.hashCode()
    return result
  }
}
