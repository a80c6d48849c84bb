/*
 * Key function that returns null for every item, whatever is passed.
 */
package media.obscured.android.quest

internal object LibraryGridNullKeyLambda : Function1<Any?, Nothing?> {
    override operator fun invoke(p1: Any?): Nothing? = null
}
