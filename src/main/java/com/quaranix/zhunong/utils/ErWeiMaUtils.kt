/*
 * Encodes text as a QR code with ZXing, paints each matrix cell in the black or white colour into
 * an ARGB pixel array, and optionally draws a logo in the centre. Empty content, a non-positive
 * size or a WriterException give null.
 */
package com.quaranix.zhunong.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Hashtable

/**
 * 二维码
 */
object ErWeiMaUtils {

    /**
     * 生成二维码，logo不为空时画在中间，宽为二维码的logoPercent倍
     *
     * @param errorCorrection 容错级别 L/M/Q/H
     * @param margin 空白边距
     */
    fun createQRCodeBitmap(
        content: String, width: Int, height: Int, characterSet: String, errorCorrection: String,
        margin: String, colorBlack: Int, colorWhite: Int, logo: Bitmap?, logoPercent: Float
    ): Bitmap? {
        if (content.isEmpty() || width <= 0 || height <= 0) {
            return null
        }
        val hints = Hashtable<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = characterSet
        hints[EncodeHintType.ERROR_CORRECTION] = errorCorrection
        hints[EncodeHintType.MARGIN] = margin
        return try {
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Row-major: for width 200, cell x 3, y 2 lands at index 2*200+3 = 403.
                    pixels[y * width + x] = if (matrix.get(x, y)) colorBlack else colorWhite
                }
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            if (logo == null) bitmap else addLogo(bitmap, logo, logoPercent)
        } catch (e: WriterException) {
            null
        }
    }

    private fun addLogo(src: Bitmap, logo: Bitmap, logoPercent: Float): Bitmap {
        // Bitmaps made from a pixel array are immutable and Canvas needs a mutable one, so the
        // logo is drawn on a copy.
        val result = src.copy(Bitmap.Config.ARGB_8888, true)
        // Example: a 400×400 code with logoPercent 0.2 and a 100×50 logo gives an 80×40 logo at
        // left 160, top 180, keeping the logo's aspect ratio.
        val logoWidth = src.width * logoPercent
        val logoHeight = logoWidth * logo.height / logo.width
        val left = (src.width - logoWidth) / 2
        val top = (src.height - logoHeight) / 2
        Canvas(result).drawBitmap(logo, null, RectF(left, top, left + logoWidth, top + logoHeight), null)
        return result
    }
}
