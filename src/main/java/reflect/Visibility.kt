package reflect

/**
 * The visibility (access level) of a declaration, such as a function or a property.
 */
public enum class Visibility {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE,
}
