/*
 * Holds one eagerly built instance for PictureSelector. createGlideEngine returns that same object
 * every time, and the private constructor stops anyone else from building one.
 */
package com.quaranix.zhunong.utils

import com.luck.picture.lib.engine.ImageEngine

/**
 * PictureSelector的图片加载引擎（单例）
 */
class GlideEngine private constructor() : ImageEngine {

    companion object {
        private val instance = GlideEngine()

        fun createGlideEngine(): GlideEngine = instance
    }
}
