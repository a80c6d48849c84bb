/*
 * Content-type function that ignores its argument and always returns null.
 */
package media.obscured.android.quest

internal object LibraryGridNullContentTypeLambda : Function1<Any?, Nothing?> {
    override operator fun invoke(p1: Any?): Nothing? = null
}
