package app.di

import bc.i_2
import bc.p_2

/**
 * The new observable will emit only values differing from their predecessor, when values have been compared using [check].
 * The elements will be compared boxed, so overriding `equals` is possible.
 */
fun <T : Any> i_2<T>.filterEqual(
    check: (T, T) -> Boolean = NotEqualPredicate
): i_2<T> {
    // The first element has no predecessor, so it always passes; later ones pass only when
    // check(previous, current) is true.
    return this.withPrevious()
        .v { (first, second) -> first?.let { check(it, second) } ?: true }
        .C { (_, second) -> second }
}


/**
 * The returned observable will emit tuples created from each emission and the element emitted previously.
 * For the first element emitted, the first element of the tuple will be null.
 */
fun <T : Any> i_2<T>.withPrevious(): i_2<Pair<T?, T>> {
    return this.J(
        Pair(null, null) as Pair<T?, T?>,
        { previous, newValue -> Pair(previous.second, newValue) })
        .O(1) // skip the first scan which is initialized as (null, null)
        .C { it as Pair<T?, T> }
}

/**
 * Uses `take(1)` internally.
 */
fun <T : Any> i_2<T>.firstOrError(): p_2<T> = U(1).N()

/**
 * Default check uses !=, which calls equals, so consecutive equal instances collapse to one
 * emission.
 */
private object NotEqualPredicate : (Any, Any) -> Boolean {
    override fun invoke(v1: Any, v2: Any) = v1 != v2
}
