/*
 * Two helpers for setting the app's locales: a no-op setup hook and a factory that builds a
 * LocaleList.
 */
package com.galvetia.bizmob.core.view.fragment

import android.os.LocaleList
import java.util.Locale

/** Called before the app's locale list becomes the default; there is nothing to prepare. */
object LocaleSetup {
    fun setup() {}
}

/** The app's locale list from its locales; a null (unparsable) locale is left out. */
object LocaleListFactory {
    /**
     * Nulls must be removed before spreading because the LocaleList constructor throws on a null
     * element; an all-null array gives an empty list.
     */
    fun create(locales: Array<Locale?>): LocaleList = LocaleList(*locales.filterNotNull().toTypedArray())
}
