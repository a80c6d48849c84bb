package com.meta.spatial.channels.routing

/**
 * Standard routing capability formats.
 *
 * These are convention strings used for capability-based routing.
 *
 * Examples:
 * - "panel.entity.123" - Direct entity lookup
 * - "panel.type.shopping" - Panel type matching
 * - "panel.capability.add-to-cart" - Capability matching
 */
object RoutingCapabilities {
    /**
     * Each prefix ends with a dot, so parsing strips the separator too: forEntity(123) gives
     * "panel.entity.123", which parses back to 123.
     */
    private const val ENTITY_PREFIX = "panel.entity."
    private const val TYPE_PREFIX = "panel.type."
    private const val CAPABILITY_PREFIX = "panel.capability."

    /**
     * Generate entity routing capability.
     */
    fun forEntity(entityId: Long): String = "$ENTITY_PREFIX$entityId"

    /**
     * Parse entity ID from capability string.
     */
    fun parseEntityId(capability: String): Long? {
        return if (capability.startsWith(ENTITY_PREFIX)) {
            // Returns null when the remainder is not a plain number, so
            // "panel.entity.123.type.shopping" from forEntityAndType parses to null.
            capability.removePrefix(ENTITY_PREFIX).toLongOrNull()
        } else null
    }

    /**
     * Generate panel type capability.
     */
    fun forPanelType(type: String): String = "$TYPE_PREFIX$type"

    /**
     * Parse panel type from capability string.
     */
    fun parsePanelType(capability: String): String? {
        return if (capability.startsWith(TYPE_PREFIX)) {
            // The remainder is returned as is: "panel.type." yields an empty string, and dots
            // inside the type are kept.
            capability.removePrefix(TYPE_PREFIX)
        } else null
    }

    /**
     * Generate capability name.
     */
    fun forCapability(name: String): String = "$CAPABILITY_PREFIX$name"

    /**
     * Generate entity + type capability for more specific routing.
     */
    fun forEntityAndType(entityId: Long, type: String): String =
        "$ENTITY_PREFIX$entityId.type.$type"
}
