/*
 * Holds an operator's output as a GL texture, a bitmap or both, building the missing form on
 * demand. withSource sets a texture and marks the output kind. The source and bitmap getters
 * convert from whichever form is present, cache the conversion and throw when neither is set.
 * Instances live in RequestResultPool and go back there through recycle, or through finalize when
 * collected. reset clears the result and recycles any held bitmap.
 */
package ly.img.android.pesdk.backend.operator.rox.api

import android.graphics.Bitmap
import ly.img.android.result.pool.Nestable
import ly.img.android.result.pool.ObjectPool
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.playback.GlTexture

class RequestResult private constructor() : Nestable, OperatorSource, OperatorOutput {
        override var next: Nestable? = null
        /**
         * Once a conversion has run, result and resultBitmap are both set; either one alone is
         * enough for source and bitmap.
         */
        private var result: GlTexture? = null
        private var resultBitmap: Bitmap? = null

        override var isCacheable = true
        override var isTextureValid = true
        override var resultType = OperatorOutput.OutputKind.None
            private set

        override val output: OperatorOutput
            get() = this

        override val source: GlTexture
            get() = result
                    ?: GlImageTexture().also {
                        it.setBitmap(resultBitmap ?: throw RuntimeException("No result available"))
                        // Storing the new texture in result makes later reads return it, and this
                        // path leaves resultType unchanged.
                        result = it
                    }

        /**
         * A texture that is not already a GlFrameBufferTexture is first drawn into a new one to read it
         * back. The resulting bitmap is cached.
         */
        override val bitmap: Bitmap
            get() = resultBitmap
                    ?: (result ?: throw RuntimeException("No result available")).let { texture ->
                        (texture as? GlFrameBufferTexture ?: GlFrameBufferTexture().also {
                            it.copyFrom(texture)
                        }).bitmap
                    }.also { resultBitmap = it }

        /**
         * True after construction and after reset; it becomes false only through withSource, or
         * through copyFrom from a result whose kind is not None.
         */
        val isEmpty get() = resultType == OperatorOutput.OutputKind.None
        override fun withSource(result: GlTexture): OperatorSource {
            this.result = result
            this.resultType = OperatorOutput.OutputKind.GlTexture
            return this
        }

        /**
         * isCacheable, isTextureValid and next do not affect equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as RequestResult

            if (result != other.result) return false
            if (resultBitmap != other.resultBitmap) return false
            if (resultType != other.resultType) return false

            return true
        }

        protected fun finalize() {
            // When the collector finalizes an instance, it is handed to the pool here.
            RequestResultPool.release(this)
        }

        override fun hashCode(): Int {
            // Only the bitmap enters the hash, which still agrees with equals because equal
            // results have equal bitmaps.
            var result = resultBitmap?.hashCode() ?: 0
            result = 31 * result
            return result
        }

        override fun reset() {
            resultType = OperatorOutput.OutputKind.None
            // The bitmap is recycled before it is dropped, while the texture in result is only
            // dropped; isCacheable keeps its value.
            resultBitmap?.recycle()
            resultBitmap = null
            result = null
            isTextureValid = true
        }

        override fun recycle() {
            RequestResultPool.release(this)
        }

        fun copyFrom(requestResult: RequestResult) {
            isTextureValid = requestResult.isTextureValid
            isCacheable = requestResult.isCacheable
            resultType = requestResult.resultType
            // The texture and bitmap are shared by reference, so a later reset on either instance
            // recycles the bitmap the other still holds.
            result = requestResult.result
            resultBitmap = requestResult.resultBitmap
        }

        companion object RequestResultPool : ObjectPool<RequestResult>(30, { RequestResult() })
    }
