/*
 * Decodes an authentication session response, checks its fields, and turns failures into flat
 * diagnostic maps. validateNativeSession checks fields in a fixed order and throws the exception
 * built by protocolFailure on the first failure. When decoding throws, safeResponseParseDetails
 * recovers a field path from the message, then derives the expected type and the JSON type
 * actually found there. safeProtocolFailureDetails gives validation failures the same five keys.
 */
package media.obscured.android.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Shared decoder: unknown keys are skipped rather than failing, and encodeDefaults writes default
 * values when encoding.
 */
internal val responseJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
/**
 * Both patterns are anchored, so the whole value must be lowercase hex of exactly that length.
 */
private val OPAQUE_ID = Regex("^[0-9a-f]{32}$")
private val SESSION_SECRET = Regex("^[0-9a-f]{64}$")

internal fun parseSessionCreated(body: String) = responseJson.decodeFromString<SessionCreated>(body)

internal fun validateNativeSession(
    session: SessionCreated,
    expectedDeviceId: String,
): ValidatedNativeSession {
    // The id must both equal the one the request sent and match the pattern; failing either
    // reports the same field.
    if (session.deviceId != expectedDeviceId || !OPAQUE_ID.matches(session.deviceId)) {
        throw protocolFailure("$.deviceId", "32-character lowercase hexadecimal string matching the request", "different or invalid string")
    }
    if (!SESSION_SECRET.matches(session.csrfToken)) {
        throw protocolFailure("", "64-character lowercase hexadecimal string", "invalid string")
    }
    // The range is inclusive: 1 and 43200 pass, while 0 and 43201 throw.
    if (session.expiresInSeconds !in 1..43200) {
        throw protocolFailure("$.expiresInSeconds", "integer from 1 through 43200", "integer outside the supported range")
    }
    // A null access token is reported as missing rather than invalid.
    val accessToken = session.accessToken
        ?: throw protocolFailure("$.accessToken", "64-character lowercase hexadecimal string", "missing")
    if (!SESSION_SECRET.matches(accessToken)) {
        throw protocolFailure("$.accessToken", "64-character lowercase hexadecimal string", "invalid string")
    }
    // The trust credential is optional: null skips the check, while a present value must match the
    // 64-character pattern.
    session.trustCredential?.let { credential ->
        if (!SESSION_SECRET.matches(credential)) {
            throw protocolFailure("$.trustCredential", "64-character lowercase hexadecimal string when present", "invalid string")
        }
    }
    return ValidatedNativeSession(
        accessToken = accessToken,
        expiresInSeconds = session.expiresInSeconds,
        libraryScope = session.libraryScope,
    )
}

internal fun safeResponseParseDetails(
    error: Throwable,
    body: String,
): Map<String, String> {
    // Text from the JSON input marker onward is dropped, line breaks become spaces, and the result
    // is cut to 240 characters, with a fixed fallback if blank.
    val message = error.message.orEmpty()
        .substringBefore("JSON input:")
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
        .take(240)
        .ifBlank { "JSON response did not match the declared contract" }
    val fieldPath = parseFieldPath(message)
    return mapOf(
        "exceptionType" to error::class.java.name,
        "exceptionMessage" to message,
        "fieldPath" to fieldPath,
        "expectedType" to expectedType(fieldPath, message),
        "actualJsonType" to jsonTypeAt(body, fieldPath),
    )
}

internal fun safeProtocolFailureDetails(
    error: AuthenticationProtocolException,
): Map<String, String> = mapOf(
    "exceptionType" to error::class.java.name,
    "exceptionMessage" to error.message.orEmpty().take(240),
    "fieldPath" to error.fieldPath,
    "expectedType" to error.expectedType,
    "actualJsonType" to error.actualType,
)

private fun protocolFailure(
    fieldPath: String,
    expectedType: String,
    actualType: String,
): AuthenticationProtocolException = AuthenticationProtocolException(
    fieldPath = fieldPath,
    expectedType = expectedType,
    actualType = actualType,
    message = "Authentication response field $fieldPath did not satisfy $expectedType (actual: $actualType).",
)

/**
 * Tries four message shapes in order and returns on the first match, e.g. "Field 'deviceId' is
 * required" gives "$.deviceId"; with no match it returns "$".
 */
private fun parseFieldPath(message: String): String {
    Regex("""Encountered an unknown key '([^']+)'""").find(message)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return "$.$it" }
    Regex("""Field '([^']+)' is required""").find(message)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return "$.$it" }
    // When several fields are missing, only the first listed name is kept, so "Fields [a, b] are
    // required" gives "$.a".
    Regex("""Fields \[([^]]+)] are required""").find(message)
        ?.groupValues
        ?.getOrNull(1)
        ?.substringBefore(',')
        ?.trim()
        ?.trim(*charArrayOf())
        ?.let { return "$.$it" }
    Regex("""at path: ([^ ]+)""").find(message)
        ?.groupValues
        ?.getOrNull(1)
        ?.trimEnd(*charArrayOf())
        ?.let { return it }
    return "$"
}

/**
 * Matches on the last path segment, so "$.accessToken" gives the hex description; "$" has no dot
 * and falls through to the message checks.
 */
private fun expectedType(
    fieldPath: String,
    message: String,
): String = when (fieldPath.substringAfterLast('.')) {
    "deviceId" -> "32-character lowercase hexadecimal string"
    "csrfToken", "accessToken", "trustCredential" -> "64-character lowercase hexadecimal string"
    "expiresInSeconds" -> "integer from 1 through 43200"
    "libraryScope" -> "string enum FULL or FAMILY"
    else -> when {
        // Integer wording is checked before string wording, so a message mentioning both reports
        // integer.
        message.contains("numeric literal", ignoreCase = true) ||
            message.contains("integer", ignoreCase = true) -> "integer"
        message.contains("string literal", ignoreCase = true) -> "string"
        else -> "declared auth-session-v1 field type"
    }
}

/** Walks the object keys of [fieldPath] in [body] and names the JSON type found there. */
private fun jsonTypeAt(
    body: String,
    fieldPath: String,
): String {
    // A body that does not parse at all yields "invalid JSON" instead of an exception.
    val root = runCatching { Json.parseToJsonElement(body) }.getOrNull() ?: return "invalid JSON"
    var current = root
    // The root path, or any path not starting with "$.", reports the type of the whole document.
    if (fieldPath != "$" && fieldPath.startsWith("$.")) {
        for (segment in fieldPath.removePrefix("$.").split(*charArrayOf())) {
            val name = segment.substringBefore('[')
            // Any index suffix from '[' onward is ignored; a missing key or a non-object along the
            // way yields "missing".
            current = (current as? JsonObject)?.get(name) ?: return "missing"
        }
    }
    return safeJsonType(current)
}

private fun safeJsonType(element: JsonElement): String = when (element) {
    is JsonNull -> "null"
    is JsonObject -> "object"
    is JsonArray -> "array"
    is JsonPrimitive -> when {
        // Quoted values count as strings first, so "true" in quotes is string; then true gives
        // boolean, 12 integer, and 3.5 number.
        element.isString -> "string"
        element.booleanOrNull != null -> "boolean"
        element.longOrNull != null -> "integer"
        else -> "number"
    }
}
