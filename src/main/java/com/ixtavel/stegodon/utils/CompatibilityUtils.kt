/*
 * Picks between newer and older platform calls by SDK level, so callers need no version checks of
 * their own.
 */
package com.ixtavel.stegodon.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * The older-level branches call overloads that are deprecated on newer SDKs.
 */
@Suppress("DEPRECATION")
object CompatibilityUtils {

    fun getColor(resources: Resources, @ColorRes id: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(id, null) else resources.getColor(id)

    /**
     * FROM_HTML_MODE_LEGACY keeps block elements separated as the pre-N call does, so both
     * branches render alike.
     */
    fun fromHtml(source: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(source)

    fun setBackground(view: View, drawable: Drawable?) {
        view.background = drawable
    }

    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
