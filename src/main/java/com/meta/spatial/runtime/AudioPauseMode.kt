package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

/** Controls how audio is paused when the app loses OpenXR input focus or is backgrounded. */
@DoNotStrip
public enum class AudioPauseMode {
  /** Pause audio when the Android activity loses focus. */
  ACTIVITY_FOCUS,
  /** Pause audio only when the OpenXR session loses input focus. */
  OPENXR_FOCUS,
  /** Disable automatic audio pausing. The app is fully responsible for pausing audio. */
  MANUAL,
}
