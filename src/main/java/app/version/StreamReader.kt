@file:JvmName("StreamReader")

package app.version

import app.proto.ProtoMessage
import java.io.InputStream
import kotlin.Pair
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

// Reads the version header, then the message if the version is compatible; closes the stream.
fun InputStream.readWithVersion(): Pair<ProtoMessage?, Version> =
    use { stream ->
        val version = Version.read(stream)
        val message = if (version.isCompatible) {
            val registry = ExtensionRegistryLite.newInstance().apply { ProtoExtensions.registerAll(this) }
            ProtoMessage.parseFrom(stream, registry)
        } else {
            null
        }
        Pair(message, version)
    }
