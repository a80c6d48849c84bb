/*
 * Builds spatial components from the "extras.meta_spatial.components" section of a GLXF node's
 * JSON. getComponentsFromGLXFNode walks each component entry, createComponent instantiates the
 * named class by reflection through the ComponentManager held by EntityContext, and
 * parseAndSetComponentAttribute dispatches on each attribute's declared type string to write a
 * typed value under its keyString. Panel, Audio and Animated attributes are handled before the
 * generic type-compatibility check, and Entity-typed attributes are queued on GLXFEntityManager
 * rather than written. The small converters delegate to SpatialJSONUtils and turn a null result
 * into an exception, so malformed input fails loudly instead of being skipped.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.Color4
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.PakManager
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.util.EnumSet
import java.util.HashMap
import java.util.UUID
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless apart from the constant type map, so its functions can be called for any node in any
 * order; the ComponentManager must already be registered with EntityContext before loading.
 */
internal object GLXFManagerComponentUtils {

    /**
     * Returns an empty set when the node has no extras, no meta_spatial object or no components
     * object. Each key under components is taken as a fully qualified class name whose value is an
     * object of attributes. A non-object entry makes getJSONObject throw a JSONException, which is
     * not caught here.
     */
    fun getComponentsFromGLXFNode(
        nodeJson: JSONObject,
        context: Context,
        parentPakName: String? = null,
    ): Set<ComponentBase> {
        // optJSONObject yields null instead of throwing at any missing level, so the whole chain
        // collapses to null.
        val metaSpatialComponents =
            nodeJson.optJSONObject("extras")?.optJSONObject("meta_spatial")?.optJSONObject("components")

        if (metaSpatialComponents == null) {
            return emptySet()
        }
        val nodeComponents = mutableSetOf<ComponentBase>()
        // The result is a set, so the order of the component keys in the JSON does not carry
        // through to the returned collection.
        for (componentClass in metaSpatialComponents.keys()) {
            val componentAttributes = metaSpatialComponents.getJSONObject(componentClass)
            val component =
                createComponent(
                    componentClass,
                    componentAttributes,
                    context,
                    parentPakName,
                )
            if (component != null) {
                nodeComponents.add(component)
            }
        }
        return nodeComponents
    }

    /**
     * Instantiates the component and applies every attribute in JSON key order. It throws
     * IllegalStateException when no ComponentManager is associated with EntityContext, so loading
     * cannot proceed before that setup.
     */
    private fun createComponent(
        componentClass: String,
        componentAttributes: JSONObject,
        context: Context,
        parentPakName: String? = null,
    ): ComponentBase? {
        val componentManager =
            EntityContext.getComponentManager()
                ?: throw IllegalStateException(
                    "ComponentManager is not associated with EntityContext when trying to load $componentClass"
                )
        // Only the instance is used; the Boolean half of the pair is discarded.
        val (component, _) = createComponentInstance(componentClass, componentManager)
        if (component != null) {
            for (attributeName in componentAttributes.keys()) {
                val componentAttribute = componentAttributes.getJSONObject(attributeName)
                parseAndSetComponentAttribute(
                    component,
                    attributeName,
                    componentAttribute,
                    context,
                    parentPakName,
                )
            }
        }
        return component
    }

    /**
     * Validates one attribute object, which needs a "type", a "keyString" used as the component
     * data ID, and a "value", then stores the converted value. JSONExceptions from missing or
     * mistyped fields are rewrapped as IllegalArgumentException with the attribute and component
     * names. Converter IllegalStateExceptions and the RuntimeExceptions thrown here pass through
     * unchanged.
     */
    private fun parseAndSetComponentAttribute(
        component: ComponentBase,
        attributeName: String,
        jsonAttribute: JSONObject,
        context: Context,
        parentPakName: String? = null,
    ) {
        try {
            val attributeType = getAttributeType(jsonAttribute)
            // optString returns an empty string for a missing key, so an absent type and an empty
            // type are rejected the same way.
            if (attributeType.type.isEmpty()) {
                throw RuntimeException("No type found for attribute $attributeName")
            }
            val attributeID = jsonAttribute.optString("keyString")
            if (attributeID.isEmpty()) {
                throw RuntimeException("No resource ID found for attribute $attributeName")
            }

            // Special case: Panel component "panel" attribute should convert resource ID string to Int
            if (
                component::class.qualifiedName == "com.meta.spatial.toolkit.Panel" &&
                    attributeName == "panel" &&
                    attributeType.type == "String"
            ) {
                // These special cases run before the type-compatibility check. Without that order,
                // a String value aimed at Panel's integer resource field could be rejected as
                // incompatible.
                val resourceIdString = jsonAttribute.getString("value")
                // Convert the resource ID string (e.g., "@layout/MyActivity") to an integer
                val resourceIdInt = resourceIDStringToInt(resourceIdString, context)
                component.setComponentDataValue(attributeID, resourceIdInt)
                return
            }

            // Special case: Audio component "audio" attribute should convert String or file picker path to Uri
            if (
                (component::class.qualifiedName == "com.meta.spatial.toolkit.Audio" &&
                    attributeName == "audio" &&
                    (attributeType.type == "String" || attributeType.type == "PathByFilePicker"))
            ) {
                val uriString = jsonAttribute.getString("value")
                // Both plain strings and file-picker paths are parsed into a Uri, unlike the
                // generic branch, which stores them as raw strings.
                component.setComponentDataValue(attributeID, Uri.parse(uriString))
                return
            }

            // Handle special Animated startTime case
            if (handleSpecialTimeCase(component, jsonAttribute, attributeID, attributeName, attributeType))
                return

            val componentDataAttributeType = component.getComponentDataAttributeType(attributeID)

            // The check applies only when the component already declares data for this ID and the
            // JSON type appears in GLXF_ATTRIBUTE_TYPE_MAP. Unmapped names such as enum class
            // names skip it. Because "Boolean" maps to INT, a Boolean JSON value may target an INT
            // field.
            if (
                component.hasComponentData(attributeID) &&
                    GLXF_ATTRIBUTE_TYPE_MAP[attributeType.type] != null &&
                    GLXF_ATTRIBUTE_TYPE_MAP[attributeType.type] != componentDataAttributeType
            ) {
                throw IllegalArgumentException(
                    "The JSON attribute \"$attributeName\" for component " +
                        "${component::class.qualifiedName} is of type: $componentDataAttributeType, which is not compatible with the input's " +
                        "type: ${attributeType.type}"
                )
            }

            when (attributeType.type) {
                "Int" -> {
                    component.setComponentDataValue(attributeID, jsonAttribute.getInt("value"))
                }

                "Int?" -> {
                    // Nullable Int attributes are rejected outright rather than stored.
                    throw IllegalArgumentException("Unsupported attribute type: Int?")
                }

                "Float" -> {
                    // org.json reads numbers as Double, so the value is narrowed to Float here and
                    // may lose precision.
                    component.setComponentDataValue(attributeID, jsonAttribute.getDouble("value").toFloat())
                }

                "Long" -> {
                    component.setComponentDataValue(attributeID, jsonAttribute.getLong("value"))
                }

                "String",
                "PathByFilePicker" -> {
                    val stringVal = jsonAttribute.getString("value")
                    component.setComponentDataValue(attributeID, stringVal)
                }

                "Boolean" -> {
                    // Booleans are stored as the integers 1 and 0, which matches their INT mapping
                    // in GLXF_ATTRIBUTE_TYPE_MAP.
                    component.setComponentDataValue(attributeID, if (jsonAttribute.getBoolean("value")) 1 else 0)
                }

                "Vector2" -> {
                    val jsonArray = jsonAttribute.getJSONArray("value")
                    val vector2 = getVector2(jsonArray)
                    component.setComponentDataValue(attributeID, vector2)
                }

                "Vector3" -> {
                    val jsonArray = jsonAttribute.getJSONArray("value")
                    val vector3 = getVector3(jsonArray)
                    component.setComponentDataValue(attributeID, vector3)
                }

                "Vector4" -> {
                    val jsonArray = jsonAttribute.getJSONArray("value")
                    val vector4 = getVector4(jsonArray)
                    component.setComponentDataValue(attributeID, vector4)
                }

                "Color4" -> {
                    // Color4 is stored the same way as Vector4
                    val jsonArray = jsonAttribute.getJSONArray("value")
                    // The result is a Vector4 passed as-is, consistent with Color4 mapping to
                    // VECTOR4.
                    val color4 = getVector4(jsonArray)
                    component.setComponentDataValue(attributeID, color4)
                }

                "Pose" -> {
                    val jsonObject = jsonAttribute.getJSONObject("value")
                    val pose = getPose(jsonObject)
                    component.setComponentDataValue(attributeID, pose)
                }

                "UUID" -> {
                    val uuid = jsonAttribute.getString("value")
                    val uuidInstance = getUUID(uuid)
                    component.setComponentDataValue(attributeID, uuidInstance)
                }

                "URI" -> {
                    var uri = jsonAttribute.getString("value")
                    // With a parent pak, the raw string is first qualified through PakManager, so
                    // relative asset paths resolve inside that pak before the Uri is parsed.
                    if (parentPakName != null) {
                        uri = PakManager.qualify(parentPakName, uri)
                    }
                    val uriInstance = getURI(uri)
                    component.setComponentDataValue(attributeID, uriInstance)
                }

                "Entity" -> {
                    // Entities are referenced by string ID in the JSON file, so we store a reference
                    // to the component and attribute ID, to be resolved to a value later.
                    val entityName = jsonAttribute.getString("value")
                    // No value is written to the component here; only the component, the attribute
                    // ID and the entity name are recorded in the shared list.
                    GLXFEntityManager.getEntityAttributeReferenceList().add(
                        GLXFEntityManager.EntityAttributeReference(component, attributeID, entityName)
                    )
                }

                "Time" -> {
                    component.setComponentDataValue(attributeID, jsonAttribute.getLong("value"))
                }

                "ExperimentalMap" -> {
                    val jsonArray = jsonAttribute.getJSONArray("value")
                    // The "keyType" and "valueType" fields are mandatory for maps, because
                    // getString throws a JSONException if either is missing.
                    val map =
                        getMap(
                            jsonArray,
                            getMapKeyType(jsonAttribute).type,
                            getMapValueType(jsonAttribute).type,
                        )
                    component.setComponentDataValue(attributeID, map)
                }

                else -> {
                    // If the attribute is an enum, we need to verify that the enum value is
                    // valid and then set the component data value
                    if (isEnum(attributeID, component)) {
                        // Any type string not handled above is treated as a possible enum name. It
                        // is accepted only if the component reports an enum class for this ID and
                        // the alias and ordinal agree, and then the ordinal is stored as an Int.
                        verifyEnumValue(attributeType.type, attributeID, jsonAttribute, component)
                        component.setComponentDataValue(attributeID, jsonAttribute.getInt("value"))
                    } else {
                        throw IllegalArgumentException(
                            "Error parsing JSON attribute \"$attributeName\". " +
                                "Unsupported attribute type: ${attributeType.type} for component " +
                                "${component::class.qualifiedName}. JSON object: $jsonAttribute"
                        )
                    }
                }
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException(
                "Error parsing JSON attribute \"$attributeName\" for component " +
                    "${component::class.qualifiedName}. The type and value of the JSON object: " +
                    "$jsonAttribute don't match",
                e,
            )
        }
    }

    /**
     * Relies on getEnumClass returning null for attributes that are not enums.
     */
    private fun isEnum(attributeID: String, component: ComponentBase): Boolean {
        val enumClass = component.getEnumClass(attributeID)
        return enumClass != null
    }

    /**
     * Requires the JSON type to equal either the enum's simple name or its Class.name, and
     * requires the "alias" and "value" pair to name one constant consistently.
     */
    private fun verifyEnumValue(
        type: String,
        attributeID: String,
        jsonAttribute: JSONObject,
        component: ComponentBase,
    ) {
        val ordinal = jsonAttribute.getInt("value")
        val alias = jsonAttribute.getString("alias")
        val enumClass = component.getEnumClass(attributeID)
        if (enumClass == null) {
            throw RuntimeException("Could not find enum class $type using keyString ID $attributeID")
        }

        val enumClassKotlinClass = enumClass

        // Check if the enum class name and type string match
        val enumClassName = enumClassKotlinClass.simpleName
        val qualifiedName = enumClassKotlinClass.name

        // Check both simple name and fully qualified name for compatibility
        if (enumClassName != type && qualifiedName != type) {
            throw RuntimeException(
                "Enum class name $enumClassName does not match type $type. Skipping this attribute. " +
                    "Please update and export in Spatial Editor"
            )
        }

        // Only iterate over enum constants if the enum class names match
        for (enumConstant in EnumSet.allOf(enumClassKotlinClass)) {
            val enumConstantName = enumConstant.name
            val enumConstantOrdinal = enumConstant.ordinal
            if (
                enumConstantName == alias &&
                    enumConstantOrdinal == ordinal
            ) {
                return
            } else if (enumConstantName == alias) {
                throw RuntimeException(
                    "Enum alias ${enumConstant.name} was provided with ordinal $ordinal but it is actually ${enumConstant.ordinal}. " +
                        "Skipping this attribute. Please update and export in Spatial Editor"
                )
            } else if (enumConstantOrdinal == ordinal) {
                throw RuntimeException(
                    "Enum alias ${enumConstant.name} was provided with ordinal $ordinal, but ${enumConstant.name} has ordinal $ordinal. " +
                        "Skipping this attribute. Please update and export in Spatial Editor"
                )
            }
        }

        // Reached when no constant has either the given name or the given ordinal, for example an
        // ordinal past the last constant.
        throw RuntimeException(
            "Could not find enum value for $alias with ordinal $ordinal. Skipping this attribute. " +
                "Please update and export in Spatial Editor"
        )
    }

    /**
     * Resolves the class by name with Class.forName and validates it with checkComponent before
     * creating the instance. Any failure, including an unknown class name or a class the manager
     * rejects, is rethrown as a RuntimeException. Only the original exception's message is kept in
     * that exception.
     */
    private fun createComponentInstance(
        componentClass: String,
        componentManager: ComponentManager,
    ): Pair<ComponentBase?, Boolean> {
        try {
            val clazz = Class.forName(componentClass)
            // The cast is unchecked, so a class that is not a ComponentBase is caught only by
            // checkComponent or createInstance, not at this line.
            @Suppress("UNCHECKED_CAST")
            val kClass = clazz.kotlin as KClass<ComponentBase>
            componentManager.checkComponent(kClass)
            val component = componentManager.createInstance(kClass)
            return component
        } catch (e: Exception) {
            throw RuntimeException(
                "Could not create spatial component $componentClass. Error message: ${e.message}",
            )
        }
    }

    /**
     * Each of these converters turns the null result of its SpatialJSONUtils call into an
     * IllegalStateException. Because that is not a JSONException, the catch in
     * parseAndSetComponentAttribute does not rewrap it.
     */
    private fun getVector2(jsonArray: JSONArray): Vector2 {
        return SpatialJSONUtils.JSONArrayToVector2OrNull(jsonArray)
            ?: throw IllegalStateException("Could not parse Vector2 due to incorrect format")
    }

    private fun getVector3(jsonArray: JSONArray): Vector3 {
        return SpatialJSONUtils.JSONArrayToVector3OrNull(jsonArray)
            ?: throw IllegalStateException("Could not parse Vector3 due to incorrect format")
    }

    private fun getVector4(jsonArray: JSONArray): Vector4 {
        return SpatialJSONUtils.JSONArrayToVector4OrNull(jsonArray)
            ?: throw IllegalStateException("Could not parse Vector4 due to incorrect format")
    }

    private fun getColor4(jsonArray: JSONArray): Color4 {
        return SpatialJSONUtils.JSONArrayToColor4OrNull(jsonArray)
            ?: throw IllegalStateException("Could not parse Color4 due to incorrect format")
    }

    private fun getPose(jsonObject: JSONObject): Pose {
        return SpatialJSONUtils.JSONObjectToPoseOrNull(jsonObject)
            ?: throw IllegalStateException("Could not parse Pose due to incorrect format")
    }

    private fun getUUID(value: String): UUID {
        return SpatialJSONUtils.JSONObjectToUUIDOrNull(value)
            ?: throw IllegalStateException("Could not parse UUID due to incorrect format")
    }

    private fun getURI(value: String): Uri {
        return SpatialJSONUtils.JSONObjectToURIOrNull(value)
            ?: throw IllegalStateException("Could not parse URI due to incorrect format")
    }

    /**
     * The key and value type strings tell SpatialJSONUtils how to convert each entry of the JSON
     * array.
     */
    private fun getMap(
        jsonObject: JSONArray,
        keyType: String,
        valueType: String,
    ): HashMap<Any, Any> {
        return SpatialJSONUtils.JSONObjectToMapOrNull(jsonObject, keyType, valueType)
            ?: throw IllegalStateException("Could not parse Map due to incorrect format")
    }

    private fun getMapKeyType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
        val keyType = jsonAttribute.getString("keyType")
        return GLXFAttributeTypeReference(keyType)
    }

    private fun getMapValueType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
        val valType = jsonAttribute.getString("valueType")
        return GLXFAttributeTypeReference(valType)
    }

    private fun getAttributeID(jsonAttribute: JSONObject, component: ComponentBase): Int {
        val keyString = jsonAttribute.getString("keyString")
        return keyString?.let { it -> component.getComponentDataKey(it) } ?: 0
    }

    /** Returns the GLXFAttributeTypeReference object from the attribute json object. */
    private fun getAttributeType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
        val typeString = jsonAttribute.optString("type")
        return GLXFAttributeTypeReference(typeString)
    }

    private fun resourceIDStringToInt(resourceId: String, context: Context): Int {
        val extract: String =
            if (resourceId.startsWith('@')) {
                resourceId.substring(1)
            } else {
                resourceId
            }

        val parts = extract.split("/")
        if (parts.size != 2) {
            throw IllegalArgumentException(
                "Resource ID $resourceId is not in the correct format"
            )
        }

        val id = parts[0]
        val name = parts[1]
        // getIdentifier takes its arguments as name, resource type and package, so parts[1] and
        // parts[0] are passed in that order.
        val identifier = context.getResources().getIdentifier(name, id, context.getPackageName())
        // Android returns 0 when no resource matches, so 0 is treated as not found.
        if (identifier == 0) {
            throw IllegalArgumentException("Resource ID $resourceId is not found")
        }
        return identifier
    }

    /**
     * Returns true only for Animated's "startTime". In that case the JSON value is read as an
     * offset in milliseconds from the moment of loading, so 500 loaded at wall-clock time T is
     * stored as T + 500. Other attributes return false and get the normal handling.
     */
    private fun handleSpecialTimeCase(
        component: ComponentBase,
        jsonAttribute: JSONObject,
        attributeID: String,
        attributeName: String,
        attributeType: GLXFAttributeTypeReference,
    ): Boolean {
        if (
            component::class.qualifiedName == "com.meta.spatial.toolkit.Animated" &&
                attributeName == "startTime"
        ) {
            // Calculate time offset for animation start time
            val startTimeOffset: Long = jsonAttribute.getLong("value")
            val currentTime: Long = System.currentTimeMillis()
            component.setComponentDataValue(attributeID, startTimeOffset + currentTime)
            return true // Successfully handled the special case
        }
        return false // Not a special case, continue with normal processing
    }

    /**
     * Maps GLXF type names to the storage primitive each must match on the component. Several
     * names share a primitive: Boolean and Int share INT, Color4 and Vector4 share VECTOR4, and
     * String and PathByFilePicker share STRING.
     */
    private val GLXF_ATTRIBUTE_TYPE_MAP: Map<String, AttributePrimitive> = mapOf(
        "Int" to AttributePrimitive.INT,
        "Float" to AttributePrimitive.FLOAT,
        "Long" to AttributePrimitive.LONG,
        "String" to AttributePrimitive.STRING,
        "Boolean" to AttributePrimitive.INT,
        "Vector2" to AttributePrimitive.VECTOR2,
        "Vector3" to AttributePrimitive.VECTOR3,
        "Vector4" to AttributePrimitive.VECTOR4,
        "Color4" to AttributePrimitive.VECTOR4, // Color4 is stored as a Vector4
        "Pose" to AttributePrimitive.POSE,
        "UUID" to AttributePrimitive.UUID,
        "ExperimentalMap" to AttributePrimitive.MAP,
        "Entity" to AttributePrimitive.ENTITY,
        "URI" to AttributePrimitive.URI,
        "Time" to AttributePrimitive.TIME,
        "PathByFilePicker" to AttributePrimitive.STRING,
    )

    private const val TAG = "GLXFManagerComponentUtils"
}
