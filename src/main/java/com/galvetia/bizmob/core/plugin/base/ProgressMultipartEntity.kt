/*
 * Wraps the stream a multipart body is written to, so that each write is counted and reported.
 * writeTo hands a ProgressOutputStream to the parent's serialization. After every write, the
 * listener receives the running byte count along with the entity's contentLength, converted to a
 * Float, as the total.
 */
package com.galvetia.bizmob.core.plugin.base

import java.io.FilterOutputStream
import java.io.OutputStream
import java.nio.charset.Charset

import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntity

/** 전송된 바이트 수를 리스너에 알리는 MultipartEntity */
class ProgressMultipartEntity(mode: HttpMultipartMode?, boundary: String?, charset: Charset?,
                                   private val listener: ProgressListener) :
    MultipartEntity(mode, boundary, charset) {

    interface ProgressListener {
        fun onProgress(transferred : Long, totalSize : Float);
    }

    override fun writeTo(outstream: OutputStream) {
        super.writeTo(ProgressOutputStream(outstream, listener, this.contentLength.toFloat()))
    }

    class ProgressOutputStream(outputStream: OutputStream?, listener: ProgressListener
                                , totalSize : Float) : FilterOutputStream(outputStream) {
        private var transferred : Long = 0
        private val listener : ProgressListener = listener;
        private val totalSize : Float = totalSize

        /**
         * Overridden so an array write reaches out in one call and is counted once.
         * FilterOutputStream's own version would loop through write(Int) byte by byte and notify
         * the listener for every byte.
         */
        override public fun write(buffer: ByteArray, offset: Int, length: Int) {
            out.write(buffer, offset, length)
            transferred += length.toLong()
            listener.onProgress(transferred, totalSize)
        }

        override fun write(oneByte: Int) {
            out.write(oneByte);
            transferred += 1
            listener.onProgress(transferred, totalSize)
        }
    }
}
