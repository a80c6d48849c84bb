package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/** Value of creator visibility state */
@DoNotStrip
public enum class CreatorVisibilityState {
  /** Visible for creators only */
  CREATOR_ONLY_VISIBLE,
  /**
   * Not the default, since a new CreatorVisibility starts as CREATOR_ONLY_VISIBLE.
   */
  CREATOR_ONLY_INVISIBLE,
}
