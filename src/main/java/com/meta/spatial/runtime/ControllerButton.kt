/*
 * Names each controller input that the event arguments report, one per ButtonBits flag. The
 * declaration order differs from bit order (RightTrigger comes before LeftTrigger), so an ordinal
 * is not a bit index.
 */
package com.meta.spatial.runtime

enum class ControllerButton {
  A,
  B,
  X,
  Y,
  RightTrigger,
  LeftTrigger,
  RightSqueeze,
  LeftSqueeze,
  LeftThumbLeft,
  LeftThumbRight,
  RightThumbLeft,
  RightThumbRight,
  LeftThumbUp,
  LeftThumbDown,
  RightThumbUp,
  RightThumbDown,
  LeftThumbClick,
  RightThumbClick,
  LeftThumbTouch,
  RightThumbTouch,
  ATouch,
  BTouch,
  XTouch,
  YTouch,
  LeftTriggerTouch,
  RightTriggerTouch,
  LeftThumbRest,
  RightThumbRest,
  MenuButton,
  SystemButton;
}
