package com.meta.spatial.uiunderstanding.crossprocess

import com.meta.spatial.channels.ChannelCarrier
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.ChannelRef
import kotlinx.parcelize.Parcelize

/**
 * Messages for cross-process UI understanding.
 * These include registering/unregistering components and sending their interaction data.
 */
sealed class CrossProcessUiMessage : ChannelMessage {
    /**
     * Message to register a component with the UI understanding layer.
     *
     * @param componentName Identifier for the component
     * @param responseChannel Channel the component will read from to receive responses
     */
    @Parcelize
    data class Registration(
        val componentName: String,
        override val responseChannel: ChannelRef<CrossProcessUiCommand>?
    ) : CrossProcessUiMessage(), ChannelCarrier<CrossProcessUiCommand>

    /**
     * Message to unregister a component from the UI understanding layer.
     *
     * @param componentName Identifier of the component to unregister
     */
    @Parcelize
    data class Unregistration(
        val componentName: String
    ) : CrossProcessUiMessage()
    /**
     * Compact interaction data for cross-process communication.
     *
     * @param componentName The component to understand
     * @param nodeIds Array of node IDs
     * @param boundsData Flattened bounds of the nodes
     * @param interactableFlags Boolean array indicating which nodes are interactable
     * @param windowWidth Width of the window
     * @param windowHeight Height of the window
     */
    @Parcelize
    data class InteractionData(
        val componentName: String,
        val nodeIds: LongArray,
        val boundsData: IntArray,
        val interactableFlags: BooleanArray,
        val windowWidth: Int,
        val windowHeight: Int
    ) : CrossProcessUiMessage() {

        /**
         * Get the number of nodes in this data set.
         */
        val nodeCount: Int get() = nodeIds.size

        /**
         * A data class compares array properties by reference, so two messages carrying identical
         * nodes would be unequal. Comparing with contentEquals makes equality depend on the array
         * elements instead. nodeCount needs no check because it comes from nodeIds.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // This check also smart-casts other, so its array fields can be read below.
            if (other !is InteractionData) return false

            return componentName == other.componentName &&
                    nodeIds.contentEquals(other.nodeIds) &&
                    boundsData.contentEquals(other.boundsData) &&
                    interactableFlags.contentEquals(other.interactableFlags) &&
                    windowWidth == other.windowWidth &&
                    windowHeight == other.windowHeight
        }

        /**
         * This must stay consistent with equals. It hashes array contents, not identities, so
         * messages that compare equal also hash equal. Multiplying by 31 can overflow, and Int
         * arithmetic simply wraps.
         */
        override fun hashCode(): Int {
            var result = componentName.hashCode()
            result = 31 * result + nodeIds.contentHashCode()
            result = 31 * result + boundsData.contentHashCode()
            result = 31 * result + interactableFlags.contentHashCode()
            result = 31 * result + windowWidth
            result = 31 * result + windowHeight
            return result
        }
    }
}
