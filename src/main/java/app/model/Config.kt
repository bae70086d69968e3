/*
 * Settings record encoded and decoded with kotlinx.serialization; only networkTimeout and
 * retryCount can be changed after construction.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the Kotlin package, names this type in serialized form.
 */
@Serializable
@SerialName("com.nf4.model.Config")
data class Config(
    val serverUrl: String,
    val errorUrl: String,
    var networkTimeout: Long,
    var retryCount: Int,
    private val printLog: Boolean,
    val errorBypass: Boolean,
    val useQuavifenTemplate: Boolean,
    val userId: String,
    val statusBarStyle: String
)
