/*
 * Declares a networking backend reached through a Long handle, with plain or secure room
 * connection, ticking, optional statistics text and teardown.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
interface NetworkingBase {
  public val handle: Long

  public val networkStats: String

  public fun connect(serverAddress: String, room: String): Unit

  public fun secureConnect(serverAddress: String, room: String): Unit

  public fun destroy(): Unit

  public fun tick(): Unit

  public fun setNetworkStatsEnabled(enabled: Boolean): Unit
}
