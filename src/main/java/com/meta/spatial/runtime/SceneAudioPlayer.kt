/*
 * Plays a sound asset at a 3D point in a scene through native calls, and can then change its
 * volume, pitch or position, or stop it. Every call passes two values to the native side: the
 * scene handle taken at construction and this player's channel name. The channel name is how later
 * calls reach the sound that play started.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

@DoNotStripNative
@HoldsNativeHandle
class SceneAudioPlayer(scene: Scene, private var soundAsset: SceneAudioAsset) {
  private var handle: Long = scene.handle
  /**
   * Read once per instance. The getter increments playerCount, so the first player gets "player1"
   * and the second gets "player2".
   */
  private var soundChannel: String = nextPlayerName

  fun play(
      position: Vector3,
      volume: Float = 1.0f,
      looping: Boolean = false,
  ) {
    nativePlaySpatialSceneAudio(
        handle, soundChannel, soundAsset.handle, volume, position.x, position.y, position.z,
        looping)
  }

  fun setVolume(volume: Float) {
    nativeSetVolume(handle, soundChannel, volume)
  }

  fun setPitch(pitch: Float) {
    nativeSetPitch(handle, soundChannel, pitch)
  }

  fun setPosition(position: Vector3) {
    nativeUpdateSpatialSound(handle, soundChannel, position.x, position.y, position.z)
  }

  fun stop() {
    nativeStopSound(handle, soundChannel)
  }

  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String,
      soundfile: Long,
      volume: Float,
      x: Float,
      y: Float,
      z: Float,
      looping: Boolean,
  )

  private external fun nativeSetVolume(appInst: Long, channel: String, volume: Float)

  private external fun nativeSetPitch(appInst: Long, channel: String, pitch: Float)

  private external fun nativeUpdateSpatialSound(
      appInst: Long,
      channel: String,
      x: Float,
      y: Float,
      z: Float,
  )

  private external fun nativeStopSound(appInst: Long, channel: String)

  @DoNotStripNative
  companion object {
    var playerCount = 0
      private set

    val nextPlayerName: String
      get() {
        // The counter is incremented before the name is built. Names therefore start at player1,
        // and playerCount equals the number of names handed out.
        playerCount++
        return "player$playerCount"
      }
  }
}
