/*
 * The start: Robolectric is the app's host here (a plain stand-in for an Android device).
 * It starts the server replacements in this folder, lets Robolectric create PassengerApp from the
 * manifest, launches the LAUNCHER activity (or -Dlaunch.activity=FQCN), prints the texts that the
 * screen shows and writes a PNG of the window. Run by tools/run-app.sh (see README).
 */
package stubs.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.Servers
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("launch.activity")
        val intent = if (name != null) Intent().setClassName(app, name)
        else app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no LAUNCHER activity in the manifest")
        val cls = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(intent.component!!.className) as Class<Activity>
        } catch (e: ClassNotFoundException) {
            error("${intent.component!!.className} is not in the build yet: nothing to start")
        }
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Robolectric's main looper is paused by default, so posted work such as fragment commits
        // and the first layout runs only on this idle call; on a device the looper runs by itself.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("started ${cls.name} in ${app.javaClass.name}")
        dump(root, 0)
        // The size comes from the fixed qualifiers above (360×640 dp at xhdpi), not from a real
        // screen.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "launch.png")
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "?" } else ""
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

/** java -cp ... stubs.host.AppHostKt */
fun main() {
    Servers.start()
    val r = JUnitCore.runClasses(AppHost::class.java)
    r.failures.forEach { println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
