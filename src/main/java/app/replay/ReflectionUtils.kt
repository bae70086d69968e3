/*
 * Looks up a declared method by name and parameter types and makes it accessible, turning any
 * lookup or access failure into null instead of an exception.
 */
package app.replay

import android.annotation.SuppressLint
import java.lang.reflect.Method

internal object ReflectionUtils {
  @SuppressLint("PrivateApi")
  fun getDeclaredMethodOrNull(
    objectClass: Class<*>,
    methodName: String,
    vararg parameterTypes: Class<*>?
  ): Method? {
    return runCatching {
      objectClass.getDeclaredMethod(methodName, *parameterTypes).apply {
        isAccessible = true
      }
    }.getOrNull()
  }
}
