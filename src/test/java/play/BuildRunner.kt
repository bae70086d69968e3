/*
 * Runs Robolectric tests against an app build linked for one suffix: the first run for a suffix
 * reads the app package from the manifest and runs android-build.sh into target/<suffix>, and
 * every run then loads that folder's test_config.properties as its build-system properties. A
 * shared set, locked on itself, records which suffixes are linked, and the sandbox loader leaves
 * the class build.<suffix> to its parent loader.
 */
package play

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.io.File
import java.util.Properties

/**
 * Runs a test class on a development (Dev) or QA (Qa) build, as `-Dapp.suffix=dev` or `qa` builds
 * it: the build's own android-build.sh links the app under its package with the suffix, into
 * target/<suffix>. Its classes run in a sandbox of their own, so that no static of another build's
 * run (the resource package, the build mode, the settings) carries over.
 */
open class BuildRunner(testClass: Class<*>, private val suffix: String) : RobolectricTestRunner(testClass) {
    class Dev(testClass: Class<*>) : BuildRunner(testClass, "dev")
    class Qa(testClass: Class<*>) : BuildRunner(testClass, "qa")

    override fun getBuildSystemApiProperties() = Properties().apply {
        val dir = File("target/$suffix")
        synchronized(linked) {
            // add returns false for a suffix already linked in this JVM, so the script runs at
            // most once per suffix.
            if (linked.add(suffix)) {
                val appPackage = Regex("package=\"([^\"]+)\"").find(File("src/main/AndroidManifest.xml").readText())!!.groupValues[1]
                // check throws IllegalStateException when the script exits nonzero, and inheritIO
                // puts its output in the test log.
                check(ProcessBuilder("bash", "android-build.sh", appPackage, suffix, dir.path).inheritIO().start().waitFor() == 0)
            }
        }
        /**
         * Read on every call, outside the lock.
         */
        File(dir, "test_config.properties").reader().use { load(it) }
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass("build.$suffix").build()

    companion object {
        private val linked = HashSet<String>()
    }
}
