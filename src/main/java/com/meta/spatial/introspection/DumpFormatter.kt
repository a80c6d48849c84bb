/*
 * Renders a path-to-value snapshot with optional per-path metadata either as text lines or as one
 * JSON object, and renders metadata alone as a sorted path listing. Output is ordered by path
 * string, and paths missing from the metadata still appear, only without unit, description or type
 * fields.
 */
package com.meta.spatial.introspection

/** Format snapshot output as text or JSON. */
object DumpFormatter {

    fun formatText(snapshot: Map<String, Value>, metadata: List<NodeMetadata>): String {
        // When metadata holds two entries for one path, associateBy keeps the last.
        val byPath = metadata.associateBy { it.path }
        return snapshot.entries
            .sortedBy { it.key }
            .joinToString("\n") { (path, value) ->
                val meta = byPath[path]
                // A missing unit or description adds nothing, so a line reads "/fps = 72" or "/fps
                // = 72 Hz  # frame rate".
                val unit = meta?.unit?.let { " $it" } ?: ""
                val desc = meta?.description?.let { "  # $it" } ?: ""
                "$path = ${formatValue(value)}$unit$desc"
            }
    }

    fun formatJson(snapshot: Map<String, Value>, metadata: List<NodeMetadata>): String {
        val byPath = metadata.associateBy { it.path }
        val sb = StringBuilder()
        sb.append("{")
        var first = true
        // Plain string order puts "/a/b" before "/a2", because '/' sorts below '2'.
        for ((path, value) in snapshot.entries.sortedBy { it.key }) {
            // A comma goes before every entry except the first, so none trails.
            if (!first) sb.append(",")
            first = false
            val meta = byPath[path]
            sb.append("\n  ${jsonString(path)}: {")
            sb.append("\"value\":")
            sb.append(valueToJson(value))
            // Entries without metadata emit only the value field.
            if (meta != null) {
                sb.append(",\"type\":").append(jsonString(meta.type.name))
                sb.append(",\"visibility\":").append(jsonString(meta.visibility.name))
                sb.append(",\"description\":").append(jsonString(meta.description))
                if (meta.unit != null) {
                    sb.append(",\"unit\":").append(jsonString(meta.unit))
                }
            }
            sb.append("}")
        }
        sb.append("\n}")
        return sb.toString()
    }

    fun formatListing(metadata: List<NodeMetadata>): String {
        return metadata
            .map { it.path }
            .sorted()
            .joinToString("\n")
    }

    /**
     * Strings are printed raw, unquoted and unescaped.
     */
    private fun formatValue(value: Value): String = when (value) {
        is Value.LongValue -> value.value.toString()
        is Value.DoubleValue -> value.value.toString()
        is Value.StringValue -> value.value
        is Value.BoolValue -> value.value.toString()
    }

    private fun valueToJson(value: Value): String = when (value) {
        is Value.LongValue -> value.value.toString()
        is Value.DoubleValue -> value.value.toString()
        is Value.StringValue -> jsonString(value.value)
        is Value.BoolValue -> value.value.toString()
    }

    private fun jsonString(s: String): String {
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (c.code < 0x20) {
                        sb.append(String.format("\\u%04x", c.code))
                    } else {
                        sb.append(c)
                    }
                }
            }
        }
        sb.append('"')
        return sb.toString()
    }
}
