package com.meta.spatial.uiunderstanding.crossprocess

import com.meta.spatial.channels.ChannelMessage
import kotlinx.parcelize.Parcelize

/**
 * Commands sent to registered components.
 * These are sent via the responseChannel provided in the registration message.
 */
sealed class CrossProcessUiCommand : ChannelMessage {

    /**
     * Tells the component whether it is enabled. It holds only a Boolean, so the data class's
     * generated equality already compares by value.
     */
    @Parcelize
    data class SetEnabled(
        val enabled: Boolean
    ) : CrossProcessUiCommand()

    /**
     * Hover effect update with gaze position and bounds information.
     */
    @Parcelize
    data class HoverEffectUpdate(
        val hovering: Boolean,
        val gazeX: Float,
        val gazeY: Float,
        val boundsLeft: Int,
        val boundsTop: Int,
        val boundsRight: Int,
        val boundsBottom: Int
    ) : CrossProcessUiCommand()

}
