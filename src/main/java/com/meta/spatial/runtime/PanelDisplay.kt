package com.meta.spatial.runtime

import android.content.Context
import android.content.Intent
import android.view.View

/**
 * A panel display backed by a [PanelSurface].
 *
 * @param ctx A Context object for resource resolution.
 * @param panelSurface Backing surface of the panel.
 * @param surfaceDPI the density of the surface.
 * @param getView A view factory function to provide the view tree.
 * @param onAutoReleased An Optional callback that is called once the panel is automatically
 *   released.
 */
public open class PanelDisplay(
    ctx: Context,
    panelSurface: PanelSurface,
    surfaceDPI: Int,
    getView: ((Context) -> View)? = null,
    intent: Intent? = null,
    themeResourceId: Int = 0,
    onAutoReleased: (() -> Unit)? = null,
) :
    PanelDisplayBase(
        ctx,
        panelSurface,
        surfaceDPI,
        getView,
        intent,
        themeResourceId,
        onAutoReleased,
    )
