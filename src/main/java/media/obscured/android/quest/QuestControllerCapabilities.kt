/*
 * Supplies decode capabilities on demand, running the probe's inspection again on each call.
 */
package media.obscured.android.quest

import media.obscured.android.data.DecodeCapabilities

internal class QuestControllerCapabilities(
    private val probe: QuestCapabilityProbe
) : () -> DecodeCapabilities {
    override fun invoke(): DecodeCapabilities = probe.inspect()
}
