/*
 * Looks up generated resource ids by type and name through Resources.getIdentifier. Lookups
 * resolve against the package name of the first context passed in, which is cached for all later
 * calls.
 */
package app.resource2

import android.content.Context

object ResourceIds {

	/**
	 * Empty means not yet cached; once set, it is never refreshed.
	 */
	private var packageName = ""

	@JvmStatic
	fun getDrawableId(baseContext: Context, drawableName: String?): Int {
		if (packageName.isEmpty()) packageName = baseContext.packageName
		// getIdentifier returns 0 when no resource of that type and name exists.
		return baseContext.resources.getIdentifier(drawableName, "drawable", packageName)
	}

	@JvmStatic
	fun getViewId(baseContext: Context, viewName: String?): Int {
		if (packageName.isEmpty()) packageName = baseContext.packageName
		return baseContext.resources.getIdentifier(viewName, "id", packageName)
	}

	@JvmStatic
	fun getLayoutId(baseContext: Context, layoutName: String?): Int {
		if (packageName.isEmpty()) packageName = baseContext.packageName
		return baseContext.resources.getIdentifier(layoutName, "layout", packageName)
	}

	@JvmStatic
	fun getResourceId(baseContext: Context, type: String?, name: String?): Int {
		if (packageName.isEmpty()) packageName = baseContext.packageName
		// type is the resource type, such as "drawable" or "string"; name is the entry.
		return baseContext.resources.getIdentifier(name, type, packageName)
	}

	@JvmStatic
	fun getStringId(baseContext: Context, name: String?): Int {
		if (packageName.isEmpty()) packageName = baseContext.packageName
		return baseContext.resources.getIdentifier(name, "string", packageName)
	}
}
