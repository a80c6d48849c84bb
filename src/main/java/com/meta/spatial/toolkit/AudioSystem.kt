/*
 * Starts an entity's sound whenever its Audio component changes, as long as the entity also has a
 * Transform. audioInfo_ records, by entity id string, the URI last started. Each entity plays on
 * its own named channel, so switching to a new URI stops the old sound first. delete and destroy
 * stop the tracked channels and remove their entries.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneAudioAsset

class AudioSystem() : SystemBase() {
  private val audioInfo_ = HashMap<String, Uri>()
  /**
   * For example, id 42 gives "audio_ent_42". Play, delete and destroy all build names this way, so
   * stopSound targets the same channel that playSound used.
   */
  private fun channelForId(id: String): String = "audio_ent_$id"

  private fun channelForEntity(entity: Entity): String = channelForId(entity.id.toString())

  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
    return if (value.scheme != null) {
      value
    } else {
      Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
    }
  }

  override fun execute() {
    val active = Query.where { changed(Audio.id) }
    for (entity in active.eval()) {
      val transId = requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class)
      // only entities with a transform get their sound played
      entity.tryReadIntoComponent(
          entity.dataModel.getOrCreatePool(Transform::class).borrow(entity.id), transId)
              ?: continue
      val audio = entity.getComponent<Audio>()
      val audioUri = audio.audio
      val idString = entity.id.toString()
      Log.i("Audio", "Playing sound ${audioUri}")
      // If the URI matches the one already started for this entity, nothing is restarted, so a
      // change that leaves the URI alone does not replay the sound.
      if (audioInfo_.containsKey(idString) && audioInfo_.get(idString) == audioUri) {
        continue
      }

      if (audioInfo_.containsKey(idString)) {
        getScene().stopSound(channelForEntity(entity))
      }

      audioInfo_.put(idString, audioUri)

      getScene().playSound(
          SceneAudioAsset.loadLocalFile(LocalizedAssetResolver.resolve(audioUri).toString()),
          entity,
          audio.volume,
          channelForEntity(entity))
    }
  }

  override fun delete(entity: Entity) {
    val idString = entity.id.toString()
    // remove returns null for an entity that never played, so stopSound is called only for tracked
    // entities.
    if (audioInfo_.remove(idString) != null) {
      getScene().stopSound(channelForEntity(entity))
    }
  }

  /**
   * Every tracked channel is stopped before the map is cleared, and only then does the base class
   * tear down.
   */
  override fun destroy() {
    for (entry in audioInfo_) {
      getScene().stopSound(channelForId(entry.key))
    }
    audioInfo_.clear()

    super.destroy()
  }
}
