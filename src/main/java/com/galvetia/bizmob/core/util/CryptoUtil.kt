/*
 * encrypt just returns AesCipherUtil.sha512 of its input; @JvmStatic lets Java call
 * CryptoUtil.encrypt without INSTANCE.
 */
package com.galvetia.bizmob.core.util

/**
 * One-way encryption of an identifier (the device id): the same input always gives the same
 * output, so the id stays the same across runs.
 */
object CryptoUtil {
    @JvmStatic
    fun encrypt(value: String): String = AesCipherUtil.sha512(value)
}
