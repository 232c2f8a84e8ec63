package collections

/**
 * Returns an empty list as emptyList() and a one-element list as listOf(it); a longer list stays
 * as it is.
 */
internal fun <T> List<T>.optimizeReadOnlyList(): List<T> = when (size) {
    0 -> emptyList()
    1 -> listOf(this[0])
    else -> this
}
