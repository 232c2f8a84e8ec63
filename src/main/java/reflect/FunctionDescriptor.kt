package reflect

import kotlin.reflect.KCallable

/**
 * Represents a function with introspection capabilities.
 */
public interface FunctionDescriptor<out R> : KCallable<R>, Function<R> {
    /**
     * Returns `true` if this callable is a suspending function.
     */
    public override val isSuspend: Boolean

    /**
     * Returns `true` if this callable is an infix function.
     */
    public val isInfix: Boolean

    /**
     * Returns `true` if this callable is an inline function.
     */
    public val isInline: Boolean

    /**
     * Returns `true` if this callable is an operator function.
     */
    public val isOperator: Boolean

    /**
     * Returns `true` if this callable is an external function.
     */
    public val isExternal: Boolean
}
