package com.meta.spatial.toolkit

/**
 * Type of reload operation to perform on the glXF asset:
 * - [KEEP_EXISTING_ENTITIES]: Keeps the existing entities
 * - [DELETE_AND_RECREATE_ENTITIES]: Deletes the previous entities and recreates them
 */
enum class GLXFReloadType {
  /**
   * Ordinal values follow this declaration order, so reordering changes them.
   */
  KEEP_EXISTING_ENTITIES,
  DELETE_AND_RECREATE_ENTITIES,
}
