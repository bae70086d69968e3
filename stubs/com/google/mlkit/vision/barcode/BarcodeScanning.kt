// Stand-in for ML Kit barcode scanning, whose decoder is native code that can't load here: the
// scanner decodes for real with zxing core, limited to the formats its options name.
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, f -> all or f }
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) : java.io.Closeable {
    private val reader = MultiFormatReader()

    init {
        // ML Kit's format bits; 0 means every format.
        val bits = mapOf(
            1 to BarcodeFormat.CODE_128, 2 to BarcodeFormat.CODE_39, 4 to BarcodeFormat.CODE_93,
            8 to BarcodeFormat.CODABAR, 16 to BarcodeFormat.DATA_MATRIX, 32 to BarcodeFormat.EAN_13,
            64 to BarcodeFormat.EAN_8, 128 to BarcodeFormat.ITF, 256 to BarcodeFormat.QR_CODE,
            512 to BarcodeFormat.UPC_A, 1024 to BarcodeFormat.UPC_E, 2048 to BarcodeFormat.PDF_417,
            4096 to BarcodeFormat.AZTEC,
        )
        val formats = bits.filterKeys { options.formats == 0 || options.formats and it != 0 }.values
        reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true))
    }

    /**
     * This takes a zxing source and returns at most one code at once, unlike ML Kit, whose process
     * takes an InputImage and gives a Task of every code found.
     */
    fun process(frame: LuminanceSource): List<Barcode> = try {
        listOf(Barcode(reader.decodeWithState(BinaryBitmap(HybridBinarizer(frame))).text))
    } catch (e: NotFoundException) {
        emptyList()
    } finally {
        reader.reset()
    }

    override fun close() {}
}
