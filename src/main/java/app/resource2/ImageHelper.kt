/*
 * Bridges the resource mode saved in BMCManager storage to ImageLoader. applyMode pushes the
 * absolute or external base into ImageLoader and stores the mode as a string. The load and resolve
 * helpers parse that string back to an int before delegating.
 */
package app.resource2

import android.content.Context
import android.graphics.drawable.Drawable
import com.galvetia.bizmob.core.manager.BMCManager

object ImageHelper {
	@JvmStatic
	fun loadDrawableFromConfig(src: String?, context: Context): Drawable? {

		val config = BMCManager.getStorage()!!
		// A non-numeric stored mode throws NumberFormatException, and a missing storage or mode
		// throws on !!.
		return ImageLoader.loadDrawable(Integer.parseInt(config.getResourceMode()!!), src, context)
	}

	@JvmStatic
	fun loadAssetDrawable(src: String?, context: Context): Drawable? {

		return ImageLoader.loadAssetDrawable(src, context)
	}

	@JvmStatic
	fun resolvePath(path: String): String {

		if (!path.startsWith("http://") && !path.startsWith("https://")) {
			val config = BMCManager.getStorage()!!
			return ImageLoader.resolveUrl(Integer.parseInt(config.getResourceMode()!!), path)
		} else {
			return path
		}
	}

	@JvmStatic
	fun applyMode(mode: Int) {

		// The external folder gets a trailing "/" so ImageLoader's concatenation joins correctly.
		when (mode) {
			ImageLoader.MODE_ABSOLUTE -> ImageLoader.setAbsoluteUrl(BMCManager.getStorage()!!.absoluteUrl)
			ImageLoader.MODE_EXTERNAL -> {
				var externalUrl = BMCManager.getStorage()!!.getExternalResourceUrl()
				ImageLoader.setExternalResourceUrl(if (externalUrl!!.endsWith("/")) externalUrl else externalUrl + "/")
			}
		}
		// The mode is saved even when it has no base to push, and ImageLoader keeps whatever bases
		// it held before.
		BMCManager.getStorage()!!.setResourceMode(mode.toString())
	}
}
