package com.ixtavel.stegodon.utils

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.annotation.ColorRes

@Suppress("DEPRECATION")
object CompatibilityUtils {

    fun getColor(resources: Resources, @ColorRes id: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(id, null) else resources.getColor(id)

    fun fromHtml(source: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(source)
}
