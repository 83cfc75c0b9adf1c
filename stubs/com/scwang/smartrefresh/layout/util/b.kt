// Stand-in for the refresh layout library's density helper (not served): dp to px by the display density.
package com.scwang.smartrefresh.layout.util

import android.content.res.Resources

object b {
    @JvmStatic
    fun a(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
