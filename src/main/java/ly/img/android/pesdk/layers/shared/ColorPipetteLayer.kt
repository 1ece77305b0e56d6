/*
 * Draws a color-pipette loupe on the UI canvas and lets touch gestures move it over the image. The
 * pipette position lives in ColorPipetteState, and this layer reads and writes it. onRectChanged
 * seeds a starting position and onUpdate clamps it into the image bounds. onTouchEvent moves it by
 * tap or drag, then notifies and commits the state. onDrawUi reads the position, display color,
 * pixel color and preview bitmap from that state and releases the preview bitmap after each frame.
 */
package ly.img.android.pesdk.layers.shared

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import ly.img.android.result.pool.MultiRect
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TouchEvent
import ly.img.android.pesdk.utils.VectorUtils

/**
 * Color Picker Layer draws the color pipette loupe at the current pipette
 * position and moves it with the user's touches.
 */
class ColorPipetteLayer(stateHandler: EditorStateHandler) : LayerBase(stateHandler) {
    private val colorPipetteState: ColorPipetteState =
        stateHandler.getStateModel(ColorPipetteState::class.java)

    /**
     * Pipette position captured on touch-down; drag offsets are added to it and it is shifted
     * whenever a drag is clamped at an image edge.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Time of the last touch-down, used to tell a short tap from a drag on touch-up.
     */
    private var lastTouchTime = 0L

    /**
     * Remembered result of isLightBackground, kept between frames so the stroke color only flips
     * at the thresholds there.
     */
    private var lightBackground = false

    init {
        setDrawInUi(true)
    }

    /**
     * Single permanent rect refilled by insetImageRect on every read, so callers must not hold the
     * result across another read.
     */
    private val imageRect = MultiRect.permanent()

    // Image bounds, shrunk by one pixel at the right and bottom edge.
    private val insetImageRect: MultiRect
        get() {
            val rect = imageRect
            editorShowState.getImageRect(transformation, rect)
            rect.setBottom(rect.getBottom() - 1f)
            rect.setRight(rect.getRight() - 1f)
            rect.normalizeBounds()
            return rect
        }

    private val bitmapPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    private val xferPaint = Paint().apply {
        // SRC_IN keeps the drawn bitmap only where the white inner circle was already drawn in the
        // saved layer, clipping the preview to a disc.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        isAntiAlias = true
        isFilterBitmap = false
    }

    private val innerCirclePaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        // Placeholder only: onDrawUi overwrites this color with the state's display color before
        // every use.
        color = 0x66FFFFFF
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val outerStroke = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = uiDensity * 2f
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val innerStroke = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = uiDensity * 1f
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val outerStrokePaint: Paint
        get() = outerStroke.apply {
            // Dark strokes on light pixels and light strokes on dark pixels keep the crosshair
            // visible.
            color = if (isLightBackground) 0x66000000 else 0x66FFFFFF
        }

    private val innerStrokePaint: Paint
        get() = innerStroke.apply {
            color = if (isLightBackground) 0x29000000 else 0x29FFFFFF
        }

    override fun respondsToClick(): Boolean {
        return false
    }

    private val isLightBackground: Boolean
        get() {
            // Luminance from Rec. 709 weights, normalized to 0..1; pure white gives 255 / 255 =
            // 1.0.
            val luminance = Math.rint((Color.red(colorPipetteState.getPixelColor()) * 0.2126f +
                    Color.green(colorPipetteState.getPixelColor()) * 0.7152f +
                    Color.blue(colorPipetteState.getPixelColor()) * 0.0722f).toDouble()
            ).toFloat() / 255f

            // Hysteresis: switches to light above 0.7 and back to dark below 0.3, so a value such
            // as 0.5 keeps the previous state and the strokes do not flicker.
            when {
                !lightBackground && luminance > 0.7 -> lightBackground = true
                lightBackground && luminance < 0.3 -> lightBackground = false
            }
            return lightBackground
        }

    override fun onDrawUi(canvas: Canvas) {
        if (!colorPipetteState.isPipetteActive) {
            return
        }

        // Square of side 2 * INNER_RADIUS_DP dp centered on the pipette; it is taken from the pool
        // and recycled at the end of this method.
        val rect = createCenterRect()
        canvas.drawCircle(rect.centerX(),
                rect.centerY(),
                OUTER_RADIUS_DP * uiDensity,
                fillPaint.apply { color = colorPipetteState.getDisplayColor() })

        // Offscreen layer so the SRC_IN bitmap composites only against the white circle, not the
        // fill circle beneath.
        canvas.saveLayer(rect, bitmapPaint, Canvas.ALL_SAVE_FLAG)
        canvas.drawCircle(rect.centerX(),
                rect.centerY(),
                INNER_RADIUS_DP * uiDensity,
                innerCirclePaint.apply { color = Color.WHITE })
        colorPipetteState.getPreviewBitmap()?.let {
            canvas.drawBitmap(it, null, rect, xferPaint)
        }

        // Called even when no bitmap was returned; the preview is handed back every frame.
        colorPipetteState.releasePreviewBitmap()
        canvas.restore()

        canvas.drawCircle(rect.centerX(),
                rect.centerY(),
                INNER_RADIUS_DP * uiDensity,
                innerStrokePaint
        )
        canvas.drawCircle(rect.centerX(),
                rect.centerY(),
                OUTER_RADIUS_DP * uiDensity,
                innerStrokePaint)

        // Crosshair arms run from 2 dp to 5 dp from the center, leaving a gap over the sampled
        // pixel.
        val startSpaceRadius = 2f * uiDensity
        val endSpaceRadius = startSpaceRadius + 3f * uiDensity

        canvas.drawLine(rect.centerX(),
                rect.centerY() - startSpaceRadius,
                rect.centerX(),
                rect.centerY() - endSpaceRadius,
                outerStrokePaint)

        canvas.drawLine(rect.centerX(),
                rect.centerY() + startSpaceRadius,
                rect.centerX(),
                rect.centerY() + endSpaceRadius,
                outerStrokePaint)

        canvas.drawLine(rect.centerX() - startSpaceRadius,
                rect.centerY(),
                rect.centerX() - endSpaceRadius,
                rect.centerY(),
                outerStrokePaint)

        canvas.drawLine(rect.centerX() + startSpaceRadius,
                rect.centerY(),
                rect.centerX() + endSpaceRadius,
                rect.centerY(),
                outerStrokePaint)

        rect.recycle()
    }

    override fun onRectChanged(rect: Rect) {
        // Only the first layout seeds the pipette at the layer center; later rect changes keep the
        // user's position.
        if (!colorPipetteState.hasPosition())
            colorPipetteState.setPosition(rect.exactCenterX(), rect.exactCenterY())
    }

    override fun onUpdate() {
        super.onUpdate()

        val imageRect = insetImageRect

        // Re-clamps after any update, e.g. a transform change, so the pipette never sits outside
        // the image.
        if (colorPipetteState.hasPosition()) {
            colorPipetteState.setPosition(
                    MathUtils.clamp(colorPipetteState.getPositionX(), imageRect.getLeft(), imageRect.getRight()),
                    MathUtils.clamp(colorPipetteState.getPositionY(), imageRect.getTop(), imageRect.getBottom())
            )
        }
    }

    override fun onTouchEvent(event: TouchEvent) {
        super.onTouchEvent(event)
        val screen = event.screenEvent
        val touch = screen.obtainTransformDifference()

        val imageRect = insetImageRect

        // A short tap with little movement moves the pipette to the tapped point.
        if (event.isUp &&
                150 > System.currentTimeMillis() - lastTouchTime &&
                20 * uiDensity > VectorUtils.distance(0f, 0f, touch.xDiff, touch.yDiff)) {
            val touchPoint = screen.getPosition(0)

            colorPipetteState.setPosition(
                    MathUtils.clamp(touchPoint[0] - touch.xDiff, imageRect.getLeft(), imageRect.getRight()),
                    MathUtils.clamp(touchPoint[1] - touch.yDiff, imageRect.getTop(), imageRect.getBottom())
            )


        } else if (event.isDown) {
            lastTouchTime = System.currentTimeMillis()
            touchStartX = colorPipetteState.getPositionX()
            touchStartY = colorPipetteState.getPositionY()

        } else {
            var x: Float = (touchStartX + touch.xDiff)
            var y: Float = (touchStartY + touch.yDiff)
            // When clamped, the anchor is shifted by the overshoot so reversing the drag moves the
            // pipette at once. Example: left 100, start 120, xDiff -50 gives x 70, start becomes
            // 150 and x 100.
            if (imageRect.getLeft() > x) {
                touchStartX += imageRect.getLeft() - x
                x = imageRect.getLeft()
            }

            if (imageRect.getRight() < x) {
                touchStartX += imageRect.getRight() - x
                x = imageRect.getRight()
            }

            if (imageRect.getTop() > y) {
                touchStartY += imageRect.getTop() - y
                y = imageRect.getTop()
            }

            if (imageRect.getBottom() < y) {
                touchStartY += imageRect.getBottom() - y
                y = imageRect.getBottom()
            }

            // Move halfway towards the dragged position.
            colorPipetteState.setPosition(
                    0.5f * x + 0.5f * colorPipetteState.getPositionX(),
                    0.5f * y + 0.5f * colorPipetteState.getPositionY())
        }
        colorPipetteState.notifyPositionChanged()

        touch.recycle()

        commitEditorState()
    }

    private fun createCenterRect() =
            MultiRect
                    .obtain(-INNER_RADIUS_DP * uiDensity, -INNER_RADIUS_DP * uiDensity,
                            INNER_RADIUS_DP * uiDensity, INNER_RADIUS_DP * uiDensity)
                    .also { it.setCenter(colorPipetteState.getPositionX(), colorPipetteState.getPositionY()) }

    /**
     * Events are handled through handleTouchEvent instead.
     */
    override fun consumesTouch(event: TouchEvent): Boolean = false

    override fun handleTouchEvent(event: TouchEvent): Boolean {
        // While the pipette is on, every one-finger touch moves it, wherever on the stage it is.
        if (colorPipetteState.isPipetteActive) {
            onTouchEvent(event)
        }
        // Returning false while inactive leaves the touch for other layers.
        return colorPipetteState.isPipetteActive
    }

    companion object {
        @JvmField
        val OUTER_RADIUS_DP = 53
        @JvmField
        val INNER_RADIUS_DP = OUTER_RADIUS_DP - 8
    }
}
