package tv.guojiang.core.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Application-wide UI helpers; the host calls init(context) once at start. */
object UIUtils {

    private lateinit var context: Context
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context

    fun getResources(): Resources = context.resources

    fun getString(id: Int): String = context.getString(id)

    /** A colour that Color.parseColor reads, as #RRGGBB; null when it can't be read. */
    fun formatColor(color: String): String? = try {
        String.format("#%06X", 0xFFFFFF and Color.parseColor(color))
    } catch (e: IllegalArgumentException) {
        null
    }

    fun showToastById(id: Int) = showToast(getString(id))

    fun showToast(msg: String?) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    fun runOnUiThread(runnable: Runnable) = handler.post(runnable)

    fun runOnUiThreadDelayed(runnable: Runnable, delay: Long) = handler.postDelayed(runnable, delay)
}
