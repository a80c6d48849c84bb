package media.obscured.android.ui

// Yields null for every item.
object LibraryGridNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the grid key each item by its position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
