/*
 * Describes an operator's requested output: a region in source coordinates, a transformation, a
 * preview flag and a scale ratio. From these it derives the output pixel size and the same region
 * scaled into output-texture space. The same object is both builder and built info, so setters
 * called after build change what build returned. Instances come from RequestPool, where obtain
 * copies another request's state, and recycle returns them there.
 */
package ly.img.android.pesdk.backend.operator.rox.api

import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.Nestable
import ly.img.android.result.pool.ObjectPool
import ly.img.android.result.pool.MultiRectMatrix
import kotlin.math.roundToInt

class Request private constructor() : OperatorBuilder, OperatorInfo {
    private var scale = 1f
    override var region: MultiRect = MultiRect.permanent()
        private set
    override val inTextureRegion: MultiRect = MultiRect.permanent()
    override var transformation: MultiRectMatrix = MultiRectMatrix.permanent()
        private set
    /**
     * The getter multiplies the stored value by scale, so reading ratio and assigning it back
     * changes it unless scale is 1. Example: stored 3 from setScale(3) and scale 2 from copyFrom
     * read as 6.
     */
    override var ratio = 1f
        get() = field * scale
    override var isPreviewMode = true
        private set
    override var next: Nestable? = null

    override val width: Int
        get() = (region.width / ratio).roundToInt()

    override val height: Int
        get() = (region.height / ratio).roundToInt()

    init {
        // reset runs here, so a new instance starts with isPreviewMode false and an already computed
        // inTextureRegion.
        reset()
    }

    // Scales the requested region down to the output size.
    private fun updateTextureRegion() {
        // The ratios come from the rounded width and height rather than from ratio, so the scaled
        // region spans exactly width by height. Example: region 1001 wide with ratio 2 gives width
        // 501 and xRatio about 1.998, so right minus left becomes 501.
        val xRatio = region.width / width
        val yRatio = region.height / height
        this.inTextureRegion.apply {
            top = region.top / yRatio
            left = region.left / xRatio
            right = region.right / xRatio
            bottom = region.bottom / yRatio
        }
    }

    /**
     * inTextureRegion is recomputed here, in setInput, copyFrom and reset, so the calls may come in
     * any order.
     */
    override fun setScale(value: Float): OperatorBuilder {
        ratio = value
        updateTextureRegion()
        return this
    }

    override fun build(): OperatorInfo {
        return this
    }

    /**
     * Scale is compared within a tolerance of 0.0001, so it is left out of the hash code. next is
     * not part of equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as Request

        if (region != other.region) return false
        if (isPreviewMode != other.isPreviewMode) return false
        if (transformation != other.transformation) return false
        // This reads through the getter, so requests whose stored ratio and scale differ but whose
        // products match compare equal.
        if (Math.abs(ratio - other.ratio) > 0.0001f) return false

        return true
    }

    override fun hashCode(): Int {
        var result = region.hashCode()
        result = 31 * result + transformation.hashCode()
        result = 31 * result + isPreviewMode.hashCode()
        return result
    }

    override fun setPreviewMode(previewMode: Boolean): OperatorBuilder {
        isPreviewMode = previewMode
        return this
    }

    override fun toString(): String {
        // The scale field is printed under the label preStepSourceSample, and the effective ratio
        // is not printed.
        return "Request(" +
                "preStepSourceSample=$scale, " +
                "region=$region, " +
                "isPreviewMode=$isPreviewMode, " +
                "inTextureRegion=$inTextureRegion, " +
                "transformation=${transformation}, " +
                ")"
    }

    override fun recycle() {
        RequestPool.release(this)
    }

    override fun setTransformation(matrix: MultiRectMatrix): OperatorBuilder {
        // The field's reference is never replaced here; the argument is passed to set on the
        // instance this request holds.
        transformation.set(matrix)
        return this
    }

    override fun setInput(rect: MultiRect): OperatorBuilder {
        region.set(rect)
        updateTextureRegion()
        return this
    }

    override fun reset() {
        isPreviewMode = false
        scale = 1f
        ratio = 1f
        transformation.reset()
        // The region is reset before updateTextureRegion, so the texture region is derived from
        // the reset region with ratio 1.
        region.reset()
        updateTextureRegion()
    }

    fun copyFrom(request: OperatorInfo) {
        region.set(request.region)
        isPreviewMode = request.isPreviewMode
        transformation.set(request.transformation)
        // scale takes the other request's effective ratio while this request's stored ratio is
        // kept, so the two multiply. Example: other ratio 2 and own stored 1 give 2.
        scale = request.ratio
        updateTextureRegion()
    }

    /**
     * The private constructor is reached only through this factory, and the pool is built with 30
     * and that factory.
     */
    companion object RequestPool : ObjectPool<Request>(30, { Request() }) {
        fun obtain(dependOn: OperatorInfo): Request = acquireOrCreate().apply {
            copyFrom(dependOn)
        }
    }
}
