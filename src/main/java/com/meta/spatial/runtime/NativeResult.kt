/*
 * Defines the result codes as enum constants, each carrying an integer errorCode; errorCodeMap in
 * NativeResultException.kt turns a raw integer back into its constant by that code.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class NativeResult(public val errorCode: Int) {
  /**
   * Success codes are 0 to 2, and every failure code below is negative, so a sign test separates
   * the two.
   */
  Success(0),
  Success_EventUnavailable(1),
  Success_Pending(2),

  /**
   * Every errorCode in the enum is distinct, which errorCodeMap relies on, since associateBy would
   * keep only the last constant for a repeated code.
   */
  Failure(-1000),
  Failure_InvalidParameter(-1001),
  Failure_NotInitialized(-1002),
  Failure_InvalidOperation(-1003),
  Failure_Unsupported(-1004),
  Failure_NotYetImplemented(-1005),
  Failure_OperationFailed(-1006),
  Failure_InsufficientSize(-1007),
  Failure_DataIsInvalid(-1008),
  Failure_DeprecatedOperation(-1009),
  Failure_ErrorLimitReached(-1010),
  Failure_ErrorInitializationFailed(-1011),
  Failure_RuntimeUnavailable(-1012),
  Failure_HandleInvalid(-1013),

  Failure_SpaceCloudStorageDisabled(-2000),
  Failure_SpaceMappingInsufficient(-2001),
  Failure_SpaceLocalizationFailed(-2002),
  Failure_SpaceNetworkTimeout(-2003),
  Failure_SpaceNetworkRequestFailed(-2004),

  Failure_SpaceComponentNotSupported(-2005),
  Failure_SpaceComponentNotEnabled(-2006),
  Failure_SpaceComponentStatusPending(-2007),
  Failure_SpaceComponentStatusAlreadySet(-2008),

  Failure_SpaceInsufficientResources(-9000),
  Failure_SpaceStorageAtCapacity(-9001),
  Failure_SpaceInsufficientView(-9002),
  Failure_SpacePermissionInsufficient(-9003),
  Failure_SpaceRateLimited(-9004),
  Failure_SpaceTooDark(-9005),
  Failure_SpaceTooBright(-9006),
  /**
   * This code is neither negative nor in 0..2, so a test for a negative code does not count it as
   * a failure.
   */
  Warning_BoundaryVisibilitySuppressionNotAllowed(9030),
}
