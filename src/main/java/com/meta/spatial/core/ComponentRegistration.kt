/*
 * Holds a component class, its companion and a send rate that defaults to DEFAULT.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

class ComponentRegistration(
    val clazz: KClass<out ComponentBase>,
    val companionObjectInstance: ComponentCompanion,
    val sendRate: SendRate = SendRate.DEFAULT,
) {
    companion object {
        /**
         * The reified type argument supplies the class, so callers pass only the companion and an
         * optional rate.
         */
        inline fun <reified T : ComponentBase> createConfig(companionObjectInstance: ComponentCompanion, sendRate: SendRate = SendRate.DEFAULT): ComponentRegistration {
            return ComponentRegistration(
                clazz = T::class,
                companionObjectInstance = companionObjectInstance,
                sendRate = sendRate,
            )
        }
    }
}
