package media.obscured.android.data

/**
 * How densely the library grid is laid out.
 */
enum class GridDensity {
    MEDIUM,
}
