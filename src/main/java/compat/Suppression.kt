package compat

import java.lang.reflect.Method
import kotlin.collections.j_2
import kotlin.random.b_2
import kotlin.random.c_2

open class Suppression {
    /**
     * Does nothing when the reflective lookup found no addSuppressed. let { } turns the result
     * into Unit.
     */
    open fun addSuppressedException(cause: Throwable, exception: Throwable) =
        ThrowableReflection.addSuppressed?.invoke(cause, exception).let { } // only where Throwable#addSuppressed exists

    open fun createRandom(): c_2 = b_2()

    /**
     * Methods are looked up once, on first access. Either may be null if Throwable lacks it.
     */
    private object ThrowableReflection {
        val addSuppressed: Method?
        val getSuppressed: Method?

        init {
            addSuppressed = Throwable::class.java.methods
                .find { it.name == "addSuppressed" && j_2.h0(it.parameterTypes) == Throwable::class.java }
            // Matched by name only, unlike addSuppressed, which also checks the result of j_2.h0
            // on its parameter types.
            getSuppressed = Throwable::class.java.methods
                .find { it.name == "getSuppressed" }
        }
    }
}
