/*
 * Picasso transformation that paints the source through a bitmap shader into a new ARGB bitmap of
 * the same size, drawn as one rounded rectangle covering it.
 */
package com.ixtavel.stegodon.presentation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners with a radius of an eighth of the shorter side.
 */
class RoundedCornersTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // A 200x120 bitmap gets a radius of 15 pixels; the float division keeps fractions, such as
        // 12.5 for a side of 100.
        val radius = minOf(source.width, source.height) / 8f
        Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        // Picasso expects the source to be recycled when another bitmap is returned.
        source.recycle()
        return output
    }

    /**
     * Picasso caches results by this key; the radius depends only on each bitmap's size, so one
     * constant serves every input.
     */
    override fun key(): String = "rounded_corners"
}
