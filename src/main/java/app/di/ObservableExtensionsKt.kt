package app.di

import io.reactivex.Observable
import io.reactivex.Single

/**
 * The new observable will emit only values differing from their predecessor, when values have been compared using [check].
 * The elements will be compared boxed, so overriding `equals` is possible.
 */
fun <T : Any> Observable<T>.filterEqual(
    check: (T, T) -> Boolean = NotEqualPredicate
): Observable<T> {
    // The first element has no predecessor, so it always passes; later ones pass only when
    // check(previous, current) is true.
    return this.withPrevious()
        .filter { (first, second) -> first?.let { check(it, second) } ?: true }
        .map { (_, second) -> second }
}


/**
 * The returned observable will emit tuples created from each emission and the element emitted previously.
 * For the first element emitted, the first element of the tuple will be null.
 */
fun <T : Any> Observable<T>.withPrevious(): Observable<Pair<T?, T>> {
    return this.scan(
        Pair(null, null) as Pair<T?, T?>,
        { previous, newValue -> Pair(previous.second, newValue) })
        .skip(1) // skip the first scan which is initialized as (null, null)
        .map { it as Pair<T?, T> }
}

/**
 * Uses `take(1)` internally.
 */
fun <T : Any> Observable<T>.firstOrError(): Single<T> = take(1).singleOrError()

/**
 * Default check uses !=, which calls equals, so consecutive equal instances collapse to one
 * emission.
 */
private object NotEqualPredicate : (Any, Any) -> Boolean {
    override fun invoke(v1: Any, v2: Any) = v1 != v2
}
