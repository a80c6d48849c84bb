package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

/** An animation track on an entity. Frozen struct that should be strictly value types. */
@DoNotStrip
public class AnimationTrack(public val id: Int, public val name: String, public val length: Float)
