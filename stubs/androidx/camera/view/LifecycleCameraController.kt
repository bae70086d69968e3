// Stand-in for CameraX's camera-view (LifecycleCameraController, PreviewView), which is not served
// and drives a camera device. The stand-in camera's frame is the picture that the run names in the
// system property "camera.picture" (a PNG or JPEG file), taken each time the owner resumes; with no
// picture named, the camera gives no frame.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.RGBLuminanceSource
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO

class LifecycleCameraController(private val context: Context) {
    private var executor: Executor? = null
    private var analyzer: MlKitAnalyzer? = null

    fun setImageAnalysisAnalyzer(executor: Executor, analyzer: MlKitAnalyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun bindToLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = capture()
        })
    }

    private fun capture() {
        val picture = System.getProperty("camera.picture") ?: return
        val image = ImageIO.read(File(picture)) ?: return
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val frame = RGBLuminanceSource(image.width, image.height, pixels)
        val analyzer = analyzer ?: return
        executor!!.execute { analyzer.analyze(frame) }
    }
}

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Only stores the controller, whereas CameraX's PreviewView attaches the controller's preview
     * to itself.
     */
    var controller: LifecycleCameraController? = null
}
