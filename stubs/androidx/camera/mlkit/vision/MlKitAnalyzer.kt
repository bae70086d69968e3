// Stand-in for CameraX's camera-mlkit-vision MlKitAnalyzer (not served): runs each barcode scanner
// on a frame of the stand-in camera and hands the results to the consumer on its executor.
package androidx.camera.mlkit.vision

import androidx.core.util.Consumer
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.LuminanceSource
import java.util.concurrent.Executor

/**
 * The coordinate system is ignored here, while CameraX maps the result coordinates into it.
 */
class MlKitAnalyzer(
    private val detectors: List<BarcodeScanner>,
    targetCoordinateSystem: Int,
    private val executor: Executor,
    private val consumer: Consumer<Result>,
) {
    fun analyze(frame: LuminanceSource) {
        val values = detectors.associateWith { it.process(frame) }
        executor.execute { consumer.accept(Result(values)) }
    }

    class Result(private val values: Map<BarcodeScanner, List<Barcode>>) {
        fun getValue(detector: BarcodeScanner): List<Barcode>? = values[detector]
    }
}
