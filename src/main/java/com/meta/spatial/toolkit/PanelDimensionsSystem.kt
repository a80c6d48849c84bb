package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.runtime.PanelDimensionsOverrides

/**
 * This system reads from the PanelDimensions Component and applies those values to
 * PanelDimensionsOverrides so that they can be applied whenever a Panel SceneObject is
 * created for that Panel.
 * @hide
 */
class PanelDimensionsSystem() : SystemBase() {
    /**
     * Ordering only: this system runs before PanelCreationSystem within the same frame.
     */
    override fun getDependencies(): SystemDependencies {
        return SystemDependencies(
            mustRunAfter = mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class))
        )
    }

    override fun execute() {
        // A changed PanelDimensions on an entity without a Panel is skipped and is not revisited
        // until PanelDimensions changes again.
        val panelDimesnionsQuery = Query.where { changed(PanelDimensions.id).and(has(Panel.id)) }
        for(entity in panelDimesnionsQuery.eval()) {
            val sdkDimensions = entity.getComponent<PanelDimensions>()
            // The override is stored per entity and is picked up when that entity's Panel
            // SceneObject is created.
            PanelDimensionsOverrides.set(entity, sdkDimensions.dimensions)
        }
    }
}
