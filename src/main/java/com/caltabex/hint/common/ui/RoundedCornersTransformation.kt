/*
 * A Glide bitmap transformation. It center-crops the source to a fixed size and draws the crop as
 * a rounded rectangle inset by a margin, on a transparent bitmap from the pool. Glide tells
 * transformations apart in its caches through equals, hashCode and the disk cache key. All three
 * are built from the same four constructor values, so two instances with equal values share cached
 * results.
 */
package com.caltabex.hint.common.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Center-crops the image to width x height and rounds its corners by radius, leaving margin pixels
 * clear on every side.
 */
class RoundedCornersTransformation(
    private val width: Int,
    private val height: Int,
    private val radius: Int,
    private val margin: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // A width or height of zero or less falls back to the size Glide asks for. With width 0
        // and outWidth 300 the target width is 300.
        val targetWidth = if (width > 0) width else outWidth
        val targetHeight = if (height > 0) height else outHeight
        val cropped = TransformationUtils.centerCrop(pool, toTransform, targetWidth, targetHeight)
        // BitmapPool.get, unlike getDirty, returns a cleared bitmap. That is why the margin and
        // corners stay transparent.
        val result = pool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        // A reused pooled bitmap may be marked opaque, which would drop the transparent corners.
        // This line keeps the alpha channel.
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // CLAMP repeats the edge pixels. That has no visible effect here because the crop is
            // exactly the target size.
            shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // For a 200 x 100 target with margin 4 the rectangle is (4, 4, 196, 96). The crop is not
        // scaled into it, so the outer margin pixels of the image are cut away.
        val rect = RectF(
            margin.toFloat(),
            margin.toFloat(),
            (targetWidth - margin).toFloat(),
            (targetHeight - margin).toFloat()
        )
        Canvas(result).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The ID and the four values are joined without separators. For width 100, height 80,
        // radius 8 and margin 2 the key text is the ID followed by "1008082".
        messageDigest.update("$ID$width$height$radius$margin".toByteArray(Key.CHARSET))
    }

    /**
     * This compares the same four values that go into the cache key, so equal instances share
     * cache entries.
     */
    override fun equals(other: Any?): Boolean {
        return other is RoundedCornersTransformation && other.width == width &&
                other.height == height && other.radius == radius && other.margin == margin
    }

    override fun hashCode(): Int {
        // For width 100, height 80, radius 8 and margin 2 this is the ID's hash plus 108082.
        // Instances that are equal always give the same value.
        return ID.hashCode() + width * 1000 + height * 100 + radius * 10 + margin
    }

    companion object {
        private const val ID = "com.caltabex.hint.common.ui.RoundedCornersTransformation"
    }
}
