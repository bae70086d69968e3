/*
 * Holds one reply as a serializable data class: only code is required, and every other field
 * defaults to null, so decoding input that omits a field succeeds with null rather than failing.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName fixes the name used in the class descriptor and as the type discriminator in
 * polymorphic encoding, so renaming or moving the Kotlin class keeps that serialized name.
 */
@Serializable
@SerialName("com.nf4.model.Response")
data class Response(
    val timestamp:          Long?       = null,
    val code:               Int,
    val msg:                String?     = null,
    val key:                String?     = null,
    val nwait:              Int?        = null,
    val nnext:              Int?        = null,
    val tps:                Double?     = null,
    val ttl:                Int?        = null,
    val ip:                 String?     = null,
    val port:               Int?        = null,
    val vwrHtml:            String?     = null,
    val vwrType:            String?     = null,
    val preBeginTs:         Long?       = null,
    val preEndTs:           Long?       = null,
    val postBeginTs:        Long?       = null,
    val postEndTs:          Long?       = null,
    val sticky:             String?     = null,
    val liveMessage:        String?     = null,
    val chkEnterCnt:        Int?        = null
)
