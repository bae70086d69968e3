/*
 * Reflectively looks up Modifier.Node's internal coordinator getter by its name-mangled JVM name;
 * the result may be null.
 */
package app.replay

import androidx.compose.ui.Modifier
import java.lang.reflect.Method

internal object CoordinatorMethodLookup : () -> Method? {

    override fun invoke(): Method? {
        return ReflectionUtils.getDeclaredMethodOrNull(Modifier.Node::class.java, "getCoordinator\$ui_release")
    }
}
