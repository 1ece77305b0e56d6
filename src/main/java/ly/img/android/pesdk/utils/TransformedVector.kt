package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.reflect.KProperty
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.result.pool.ObjectPool
import ly.img.android.result.pool.Nestable
import ly.img.android.result.pool.Transformable

/**
 * A singular vector on a source and destination.
 * <p>
 * The source can be linked to for example an image with a matrix and it calculates the coordinate
 * from destination to source and visa versa
 *
 * @see MultiRectMatrix
 * @see ObjectPool
 *
 */
open class TransformedVector(private val threadSafe: Boolean = false) : Nestable, Transformable {

    override var next: Nestable? = null

    // region Threading safe access
    private val lock = ReentrantLock()
    // endregion

    // region Raw values
    /**
     * The width of the source space
     *
     * @see setTransformation
     */
    private var sourceContextWidth = 1.0

    /**
     * The height of the source space
     *
     * @see setTransformation
     */
    private var sourceContextHeight = 1.0

    /**
     * The Transformation from source to destination.
     */
    private val transformation: MultiRectMatrix = MultiRectMatrix.permanent()

    /**
     * The inverse Transformation from destination to source.
     */
    private val inverseTransformation: MultiRectMatrix = MultiRectMatrix.permanent()
    // endregion

    protected inner class LazyValue<R, T>(initialValue: T, val updateFromRaw: (T) -> T, val onSet: () -> Unit) {
        var value: T = initialValue
        var isDirty: Boolean = true

        /**
         * Recalculates the value from its counterpart if it is dirty and returns it.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // The dirty flag is cleared before recalculation, so each dirty value is recomputed
            // only once until it is marked dirty again.
            onThreadSafe(this) {
                if (isDirty) {
                    isDirty = false
                    value = updateFromRaw(value)
                }
            }
            return value
        }
    }

    protected abstract inner class LazyFloat(initialValue: Float, val onSet: () -> Unit) {
        var value: Float = initialValue
        var isDirty: Boolean = true
        abstract fun calculate(current: Float): Float

        /**
         * Recalculates the value from its counterpart if it is dirty and returns it.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Float {
            onThreadSafe(this) {
                if (isDirty) {
                    isDirty = false
                    value = calculate(value)
                }
            }
            return value
        }
    }

    // region Cache values
    private inner class SourceRotationBinding(value: Float, onSet: () -> Unit) : LazyFloat(value, onSet) {
        /**
         * Reads the counterpart's stored value directly, not through its delegate, so a read never
         * recurses. If both sides are dirty, the counterpart's stored value is mapped unchanged.
         */
        override fun calculate(current: Float): Float = inverseTransformation.mapRotation(destinationRotationBinding.value)
    }

    /**
     * Rotation pair: setting one side makes the other side recompute on its next read.
     */
    private val sourceRotationBinding: LazyFloat = SourceRotationBinding(0f, {
        destinationRotationBinding.isDirty = true
    })
    val sourceRotationRaw: Float by sourceRotationBinding

    private inner class DestinationRotationBinding(value: Float, onSet: () -> Unit) : LazyFloat(value, onSet) {
        override fun calculate(current: Float): Float = transformation.mapRotation(sourceRotationBinding.value)
    }

    private val destinationRotationBinding: LazyFloat = DestinationRotationBinding(0f, {
        sourceRotationBinding.isDirty = true
    })
    val destinationRotationRaw: Float by destinationRotationBinding

    private inner class SourceRadiusScaledBinding(value: Float, onSet: () -> Unit) : LazyFloat(value, onSet) {
        override fun calculate(current: Float): Float = inverseTransformation.mapRadius(destinationRadiusBinding.value)
    }

    /**
     * Pairs sourceRadiusScaled with destinationRadius, each mapped from the other.
     */
    private val sourceRadiusScaledBinding: LazyFloat = SourceRadiusScaledBinding(0f, {
        destinationRadiusBinding.isDirty = true
    })
    val sourceRadiusScaled: Float by sourceRadiusScaledBinding

    private inner class DestinationRadiusBinding(value: Float, onSet: () -> Unit) : LazyFloat(value, onSet) {
        override fun calculate(current: Float): Float = transformation.mapRadius(sourceRadiusScaledBinding.value)
    }

    private val destinationRadiusBinding: LazyFloat = DestinationRadiusBinding(0f, {
        sourceRadiusScaledBinding.isDirty = true
    })
    val destinationRadius: Float by destinationRadiusBinding

    private inner class DestinationRadiusScaledBinding(value: Float, onSet: () -> Unit) : LazyFloat(value, onSet) {
        override fun calculate(current: Float): Float = inverseTransformation.mapRadius(sourceRadiusBinding.value)
    }

    /**
     * Pairs destinationRadiusScaled with sourceRadius, each mapped from the other.
     */
    private val destinationRadiusScaledBinding: LazyFloat = DestinationRadiusScaledBinding(0f, {
        sourceRadiusBinding.isDirty = true
    })
    val destinationRadiusScaled: Float by destinationRadiusScaledBinding

    private inner class SourceRadiusBinding(value: Float, onSet: () -> Unit) : LazyFloat(value, onSet) {
        override fun calculate(current: Float): Float = transformation.mapRadius(destinationRadiusScaledBinding.value)
    }

    private val sourceRadiusBinding: LazyFloat = SourceRadiusBinding(0f, {
        destinationRadiusScaledBinding.isDirty = true
    })
    val sourceRadius: Float by sourceRadiusBinding

    /**
     * The recalculation overwrites the cached array in place. It copies the counterpart's two
     * coordinates and maps them, so the same array instance is kept for the object's whole life.
     */
    private val sourcePointsCache: LazyValue<TransformedVector, FloatArray> = LazyValue(floatArrayOf(0f, 0f), {
        it.apply {
            destinationPointsCache.value.copyInto(this)
            inverseTransformation.mapPoints(this)
        }
    }, {
        // invalid cache if source was set
        destinationPointsCache.isDirty = true
    })
    private val sourcePositionRaw: FloatArray by sourcePointsCache

    private val destinationPointsCache: LazyValue<TransformedVector, FloatArray> = LazyValue(floatArrayOf(0f, 0f), {
        it.apply {
            sourcePointsCache.value.copyInto(this)
            transformation.mapPoints(this)
        }
    }, {
        // invalid cache if destination was set
        sourcePointsCache.isDirty = true
    })
    private val destinationPositionRaw: FloatArray by destinationPointsCache

    // endregion

    // region Getters and Setters
    val sourceRadiusRaw: Float
        get() =
            sourceRadiusScaled.let {
                // When one value is not finite the other is used. If both are non-finite, a
                // non-finite value is returned.
                when {
                    !it.isFinite() -> destinationRadiusScaled
                    !destinationRadiusScaled.isFinite() -> sourceRadiusScaled
                    else -> maxOf(sourceRadiusScaled, destinationRadiusScaled)
                }
            }
    val destinationRadiusRaw: Float
        get() =
            destinationRadius.let {
                // Same rule as sourceRadiusRaw, applied to the destinationRadius and sourceRadius
                // pair.
                when {
                    !it.isFinite() -> sourceRadius
                    !sourceRadius.isFinite() -> destinationRadius
                    else -> maxOf(destinationRadius, sourceRadius)
                }
            }

    private inline fun <L : LazyValue<*, *>> onThreadSafe(thing: L, body: L.() -> Unit) =
            if (isThreadSafe()) {
                lock.withLock {
                    thing.body()
                }
            } else {
                thing.body()
            }
    private inline fun onThreadSafe(thing: LazyFloat, body: LazyFloat.() -> Unit) =
            if (isThreadSafe()) {
                lock.withLock {
                    thing.body()
                }
            } else {
                thing.body()
            }
    private inline fun onThreadSafe(body: () -> Unit) =
            if (isThreadSafe()) {
                lock.withLock {
                    body()
                }
            } else {
                body()
            }

    /**
     * Reading a position coordinate recomputes the source array from the destination array if it
     * is dirty.
     */
    val sourcePositionX get() = sourcePositionRaw[0]
    val sourcePositionY get() = sourcePositionRaw[1]
    //endregion

    fun isThreadSafe() = threadSafe

    /**
     * Set the position to a destination. Is a shortcut for setDestinationRotation and
     * setDestinationRadius.
     */
    open fun setDestination(positionX: Float, positionY: Float, radius: Float, rotation: Float) {
        // NaN for the source radius makes the given radius go through setRadiusKeepingRatio.
        setDestination(positionX, positionY, radius, Float.NaN, rotation)
    }

    /**
     * Set the position to a destination. Is a shortcut for setDestinationRotation and
     * setDestinationRadius.
     */
    open fun setDestination(positionX: Float, positionY: Float, destinationRadius: Float, sourceRadius: Float, rotation: Float) {
        // The lock is a ReentrantLock, so the setters called inside can take it again on the same
        // thread without blocking.
        onThreadSafe {
            // A single finite radius is applied through setRadiusKeepingRatio so the other radius
            // follows in proportion. Two finite radii are set directly. If neither is finite, both
            // radii stay as they are.
            when {
                destinationRadius.isFinite() && !sourceRadius.isFinite() -> setRadiusKeepingRatio(destinationRadius)
                !destinationRadius.isFinite() && sourceRadius.isFinite() -> setRadiusKeepingRatio(sourceRadius)
                destinationRadius.isFinite() && sourceRadius.isFinite() -> {
                    setDestinationRadius(destinationRadius)
                    setSourceRadius(sourceRadius)
                }
                else -> {
                    // set nothing
                }
            }

            if (rotation.isFinite()) {
                setDestinationRotation(rotation)
            }

            // mapIndexed runs over both coordinates before any() is checked, so every finite
            // coordinate is written. A non-finite coordinate keeps the stored value at its index.
            if (listOf(positionX, positionY).mapIndexed { index, it ->
                        when {
                            it.isFinite() -> {
                                destinationPointsCache.value[index] = it
                                true
                            }
                            else -> false
                        }
                    }.any { it }) {
                // The destination array now holds the wanted values, so it is marked current and
                // the source array is marked for recomputation.
                destinationPointsCache.isDirty = false
                destinationPointsCache.onSet()
            }
        }
    }

    fun setSourceRadius(radius: Float) {
        // Stores the value as current and makes destinationRadiusScaled recompute from it on its
        // next read.
        onThreadSafe(sourceRadiusBinding) {
            value = radius
            isDirty = false
            onSet()
        }
    }

    /**
     * Sets the size to an source radius while the ratio to source is kept.
     */
    fun setRadiusKeepingRatio(radius: Float) {
        var radiusCalc = radius
        // A non-finite ratio, e.g. from 0/0 or x/0, falls back to 1 so the smaller side ends up
        // equal to the larger one.
        val ratio = (destinationRadius / sourceRadius).let { if (!it.isFinite()) 1f else it }

        // The larger of the two radii becomes `radius` and the other keeps the old proportion.
        // With destination 4 and source 2 (ratio 2), radius 10 gives destination 10 and source 5.
        // With destination 1 and source 4 (ratio 0.25), radius 8 gives destination 2 and source 8.
        if (destinationRadius >= sourceRadius) {
            setDestinationRadius(radius)
            radiusCalc /= ratio
        } else {
            setDestinationRadius(ratio * radius)
        }
        setSourceRadius(radiusCalc)
    }

    /**
     * Sets the rotation in the direction source to destination is calculated and the forward matrix
     * is applied to the rotation. The unit is radians
     */
    fun setDestinationRotation(rotation: Float) {
        onThreadSafe(destinationRotationBinding) {
            value = rotation
            isDirty = false
            onSet()
        }
    }

    /**
     * Sets the size in the direction source to destination is calculated and the forward matrix is
     * applied.
     */
    fun setDestinationRadius(radiu: Float) {
        onThreadSafe(destinationRadiusBinding) {
            value = radiu
            isDirty = false
            onSet()
        }
    }

    /**
     * Sets the transformation and the source size to which the transformation would be applied.
     * The size is needed to apply a perspective transform
     *
     * @param width  the width of the source space
     * @param height the height of the source space
     */
    open fun setTransformation(matrix: MultiRectMatrix?, width: Double, height: Double) {
        onThreadSafe {
            applyTransformation(matrix, width, height)
        }
    }

    open fun setTransformationFromInts(matrix: MultiRectMatrix?, width: Int, height: Int) {
        setTransformation(matrix, width.toDouble(), height.toDouble())
    }

    private fun applyTransformation(matrix: MultiRectMatrix?, width: Double, height: Double) {
        sourceContextWidth = width
        sourceContextHeight = height
        // A null matrix resets the forward transformation instead of keeping the previous one.
        if (matrix == null) {
            transformation.reset()
        } else {
            transformation.set(matrix)
        }
        // Every source-side value is mapped through the inverse, so it is refreshed on every
        // change of the matrix.
        transformation.invert(inverseTransformation)

        // After a matrix change, exactly one side of each pair is left dirty. The side that is
        // currently clean keeps its stored value and the other side is remapped through the new
        // matrix on its next read. If both sides were clean, the side named on the right wins. If
        // that side was dirty, the left side becomes the anchor instead.
        destinationRadiusBinding.isDirty = !sourceRadiusScaledBinding.isDirty
        sourceRadiusBinding.isDirty = !destinationRadiusScaledBinding.isDirty
        destinationPointsCache.isDirty = !sourcePointsCache.isDirty
        destinationRotationBinding.isDirty = !sourceRotationBinding.isDirty

    }

    protected fun finalize() {
        Companion.release(this)
    }

    override fun recycle() {
        Companion.release(this)
    }

    /**
     * Reading these properties recalculates any dirty cached values, so the text output changes
     * the cache state.
     */
    override fun toString(): String {
        return "TransformedVector(sourceContextWidth=$sourceContextWidth, sourceContextHeight=$sourceContextHeight, " +
                "transformation=$transformation, sourceRotationRaw=$sourceRotationRaw, " +
                "destinationRotationRaw=$destinationRotationRaw, sourceRadiusRaw=$sourceRadiusRaw, " +
                "destinationRadiusRaw=$destinationRadiusRaw, sourcePositionRaw=$sourcePositionRaw, " +
                "destinationPositionRaw=$destinationPositionRaw)"
    }

    override fun reset() {
        // Stored values are not cleared. With both sides of every pair dirty, the first read maps
        // the counterpart's stored value through the reset matrices.
        inverseTransformation.reset()
        transformation.reset()

        sourceContextWidth = 1.0
        sourceContextHeight = 1.0

        sourceRadiusScaledBinding.isDirty = true
        destinationRadiusScaledBinding.isDirty = true
        sourcePointsCache.isDirty = true
        sourceRotationBinding.isDirty = true

        destinationRadiusBinding.isDirty = true
        sourceRadiusBinding.isDirty = true
        destinationPointsCache.isDirty = true
        destinationRotationBinding.isDirty = true
    }

    /**
     * Pool of TransformedVectors
     */
    companion object : ObjectPool<TransformedVector>(1000, { TransformedVector() }) {
        @JvmStatic
        override fun acquireOrCreate(): TransformedVector {
            return super.acquireOrCreate()
        }
    }
}
