/*
 * Reads a versioned binary package fragment: Version.read consumes the header first, which leaves
 * the stream positioned at the message, and an incompatible version yields a null fragment
 * alongside it.
 */
@file:JvmName("StreamReader")

package app.version

import java.io.InputStream
import kotlin.Pair
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

// Reads the version header, then the message if the version is compatible; closes the stream.
fun InputStream.readWithVersion(): Pair<ProtoBuf.PackageFragment?, Version> =
    use { stream ->
        val version = Version.read(stream)
        val message = if (version.isCompatible) {
            // Registering the builtins extensions lets the parser decode their fields.
            val registry = ExtensionRegistryLite.newInstance().apply { BuiltInsProtoBuf.registerAllExtensions(this) }
            ProtoBuf.PackageFragment.parseFrom(stream, registry)
        } else {
            null
        }
        Pair(message, version)
    }
