package compat

import java.lang.reflect.Method
import kotlin.random.Random

open class Suppression {
    /**
     * Does nothing when the reflective lookup found no addSuppressed. let { } turns the result
     * into Unit.
     */
    open fun addSuppressedException(cause: Throwable, exception: Throwable) =
        ThrowableReflection.addSuppressed?.invoke(cause, exception).let { } // only where Throwable#addSuppressed exists

    open fun createRandom(): Random = Random.Default

    /**
     * Methods are looked up once, on first access. Either may be null if Throwable lacks it.
     */
    private object ThrowableReflection {
        val addSuppressed: Method?
        val getSuppressed: Method?

        init {
            addSuppressed = Throwable::class.java.methods
                .find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            // Matched by name only, unlike addSuppressed, which also checks that its single
            // parameter type is Throwable.
            getSuppressed = Throwable::class.java.methods
                .find { it.name == "getSuppressed" }
        }
    }
}
