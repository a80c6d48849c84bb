/*
 * Defines a single-instance entity component that carries one controller's input state as seven
 * attributes. The companion object describes these attributes to the framework through parallel
 * tables keyed by resource ids. Each property delegates to an attribute object that is given the
 * same slot index keyToIndex returns for its key. The init block reserves seven slots before those
 * delegates are built. The three query methods combine the buttonState and changedButtons bit
 * masks to report held buttons, fresh presses and releases.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

public class Controller @JvmOverloads constructor(
    buttonState: Int = 0,
    changedButtons: Int = 0,
    isActive: Boolean = false,
    type: ControllerType = ControllerType.CONTROLLER,
    directTouchEnabled: Boolean = false,
    directTouchButtonState: Int = 0,
    laserEnabled: Boolean = true,
) : ComponentBase() {
  public companion object : ComponentCompanion {
    /**
     * Type id that typeID() returns for every Controller instance.
     */
    override val id: Int = R.id.controller_class

    override val createDefaultInstance: () -> Controller = { Controller() }

    public val buttonStateId: Int = R.id.controller_button_state

    public val changedButtonsId: Int = R.id.controller_changed_buttons

    public val isActiveId: Int = R.id.controller_is_active

    public val typeId: Int = R.id.controller_type

    public val directTouchEnabledId: Int = R.id.controller_direct_touch_enabled

    public val directTouchButtonStateId: Int = R.id.controller_direct_touch_button_state

    public val laserEnabledId: Int = R.id.controller_laser_enabled

    /**
     * Each Data descriptor wraps one attribute key from the ids above, so callers can name an
     * attribute without holding a Controller instance.
     */
    public val buttonStateData: IntAttributeData = IntAttributeData(buttonStateId)

    public val changedButtonsData: IntAttributeData = IntAttributeData(changedButtonsId)

    public val isActiveData: BooleanAttributeData = BooleanAttributeData(isActiveId)

    public val typeData: EnumAttributeData = EnumAttributeData(typeId)

    public val directTouchEnabledData: BooleanAttributeData =
        BooleanAttributeData(directTouchEnabledId)

    public val directTouchButtonStateData: IntAttributeData =
        IntAttributeData(directTouchButtonStateId)

    public val laserEnabledData: BooleanAttributeData = BooleanAttributeData(laserEnabledId)

    /**
     * The slot numbers here must equal the index passed to each property delegate and the key's
     * position in attributeKeys_ and attributeNames_. For example, R.id.controller_type maps to 3,
     * the slot of type. Any key not listed gives -1.
     */
    override fun keyToIndex(key: Int): Int = when (key) {
      R.id.controller_button_state -> 0
      R.id.controller_changed_buttons -> 1
      R.id.controller_is_active -> 2
      R.id.controller_type -> 3
      R.id.controller_direct_touch_enabled -> 4
      R.id.controller_direct_touch_button_state -> 5
      R.id.controller_laser_enabled -> 6
      else -> -1
    }

    /**
     * The single nonzero count, 7, sits in the first position and matches the seven INT entries in
     * attributeTypes_ and attributeCount().
     */
    public val attributeTypeCounts_: IntArray =
        intArrayOf(7, 0, 0, 0)

    public val attributeKeys_: IntArray = intArrayOf(
        R.id.controller_button_state,
        R.id.controller_changed_buttons,
        R.id.controller_is_active,
        R.id.controller_type,
        R.id.controller_direct_touch_enabled,
        R.id.controller_direct_touch_button_state,
        R.id.controller_laser_enabled,
    )

    /**
     * Every slot is listed with the INT primitive, including the Boolean attributes and the
     * enum-valued type.
     */
    public val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal)

    /**
     * Only the type attribute holds an enum, so it is the only key mapped to an enum class.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.controller_type to ControllerType::class.java)

    /**
     * The string in each pair is the attribute's name, matching the Kotlin property name. Boolean
     * properties are tagged BOOLEAN, while type is tagged INT.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.controller_button_state to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.INT,
            "buttonState"),R.id.controller_changed_buttons to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.INT,
            "changedButtons"),R.id.controller_is_active to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.BOOLEAN,
            "isActive"),R.id.controller_type to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.INT,
            "type"),R.id.controller_direct_touch_enabled to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.BOOLEAN,
            "directTouchEnabled"),R.id.controller_direct_touch_button_state to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.INT,
            "directTouchButtonState"),R.id.controller_laser_enabled to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.BOOLEAN,
            "laserEnabled"))

    /**
     * Reverse of attributeNames_, so a name such as "isActive" resolves to its key. An unknown
     * name yields null through keyStringToKeyIntMap.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf("buttonState" to
        R.id.controller_button_state,
        "changedButtons" to
        R.id.controller_changed_buttons,
        "isActive" to
        R.id.controller_is_active,
        "type" to
        R.id.controller_type,
        "directTouchEnabled" to
        R.id.controller_direct_touch_enabled,
        "directTouchButtonState" to
        R.id.controller_direct_touch_button_state,
        "laserEnabled" to
        R.id.controller_laser_enabled)

    public val attributeNames_: Array<String> = arrayOf("buttonState", "changedButtons", "isActive",
        "type", "directTouchEnabled",
        "directTouchButtonState", "laserEnabled")

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Must stay equal to the slot count passed to initLayout and to the length of every attribute
     * table above.
     */
    override fun attributeCount(): Int = 7
  }

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  /**
   * Starts from the shared CB_EnableCaching setting and can be changed per instance.
   */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Kotlin runs initializers in source order, so this block reserves the seven slots before any
   * delegated property below is constructed.
   */
  init {
    initLayout(7)
  }

  public var buttonState: Int by IntAttribute(Controller.buttonStateId, this, 0, buttonState)

  public var changedButtons: Int by
      IntAttribute(Controller.changedButtonsId, this, 1, changedButtons)

  public var isActive: Boolean by BooleanAttribute(Controller.isActiveId, this, 2, isActive)

  /**
   * Receives ControllerType's class, the same class enumClassesMap_ lists for this key.
   */
  public var type: ControllerType by
      EnumAttribute<ControllerType>(Controller.typeId, this, 3, ControllerType::class.java, type)

  public var directTouchEnabled: Boolean by
      BooleanAttribute(Controller.directTouchEnabledId, this, 4, directTouchEnabled)

  public var directTouchButtonState: Int by
      IntAttribute(Controller.directTouchButtonStateId, this, 5, directTouchButtonState)

  public var laserEnabled: Boolean by
      BooleanAttribute(Controller.laserEnabledId, this, 6, laserEnabled)

  /**
   * True when any bit of buttonBits is held. With buttonState 0b0101, isDown(0b0100) is true and
   * isDown(0b0010) is false. A buttonBits of 0 always gives false.
   */
  public fun isDown(buttonBits: Int): Boolean = (buttonState.and(buttonBits) != 0)

  /**
   * A press is a bit that changed and is now down. With changedButtons 0b0110 and buttonState
   * 0b0101, the AND is 0b0100, so isPressed(0b0100) is true and isPressed(0b0010) is false.
   */
  public fun isPressed(buttonBits: Int): Boolean =
      (changedButtons.and(buttonState).and(buttonBits) != 0)

  /**
   * A release is a bit that changed and is now up. Using the same masks, changedButtons AND NOT
   * buttonState is 0b0010, so isReleased(0b0010) is true and isReleased(0b0100) is false.
   */
  public fun isReleased(buttonBits: Int): Boolean =
      (changedButtons.and(buttonState.inv()).and(buttonBits) != 0)
}
