package reflect

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClassifier

/**
 * Represents a class reference with introspection capabilities.
 */
public interface ClassRef<out T : Any> : KClassifier, KAnnotatedElement {
    /** Simple name of the class. */
    public val simpleName: String?

    /** Fully qualified name of the class. */
    public val qualifiedName: String?

    /** Returns true if [value] is an instance of the class represented by this reference. */
    public fun isInstance(value: Any?): Boolean
}
