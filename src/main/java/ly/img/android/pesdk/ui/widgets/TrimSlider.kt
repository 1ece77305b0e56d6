/*
 * A video trim bar that lays out a row of thumbnail image views and draws a highlighted trim
 * range, two side handles and a playback marker over them. Trim times come from TrimSettings in
 * nanoseconds, and presentation time comes from VideoState in nanoseconds. Both are converted to
 * microseconds, matching VideoState.duration, and mapped linearly onto x positions inside the
 * padding. On touch down the view chooses a drag mode by hit-testing, and later moves write the
 * finger's time into the trim settings or a seek request. While it is state-attached, changes to
 * the video or trim state post a redraw, and thumbnail views load their frames through a named
 * task.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.ReusableBitmapHolder
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateChangeListener
import ly.img.android.pesdk.backend.views.base.StateLinearLayout
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TouchEvent
import ly.img.android.pesdk.utils.MathUtils.clamp

class TrimSlider @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : StateLinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each state object is fetched once, at construction, from the stateHandler that the base
     * class provides.
     */
    private val trimSettings: TrimSettings = stateHandler[TrimSettings::class]
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val loadState: LoadState = stateHandler[LoadState::class]

    /**
     * Records what the current gesture drags; it is set on touch down and cleared on touch up, and
     * null means nothing is grabbed.
     */
    private var dragMode: DragMode? = null

    /**
     * False when Detached.
     */
    @Volatile
    private var attached: Boolean = false

    /**
     * Fills the rounded handle frame; maskPaint later cuts the selection window out of this fill.
     */
    private var selectionPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = resources.getColor(highlightColor)
        style = Paint.Style.FILL
    }

    private var handleStrokePaint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = TrimSlider.strokeWidth * density
        color = resources.getColor(strokeColor)
    }

    /**
     * DST_OUT erases the existing pixels wherever it draws, which opens the selection window
     * inside the saved layer.
     */
    private var maskPaint: Paint = Paint().apply {
        isAntiAlias = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    private val timeMarkerPaint = Paint().apply {
        isAntiAlias = true
        color = resources.getColor(thumbHandleColor)
    }

    /**
     * Holds the newest loaded thumbnail and its time; views whose own frame has not arrived show
     * it as a placeholder.
     */
    private var lastThumbnail: Bitmap? = null
    private var lastThumbnailTimeMicros: Long = 0

    /**
     * The microseconds each thumbnail cell covers, set in onSizeChanged as duration divided by
     * cell count.
     */
    private var thumbTimeSpan: Float = 0f
    /**
     * Holds the finger's time during a marker drag, so the marker follows the touch instead of
     * waiting for playback to catch up.
     */
    private var currentTimeMicros: Long = 0

    init {
        setWillNotDraw(false)
    }

    private fun getCurrentTimeInMicroseconds(): Long {
        return if (dragMode == DragMode.TIME) {
            currentTimeMicros
        } else {
            videoState.presentationTime / 1000L
        }
    }

    private fun getStartTimeInMicroseconds(): Long {
        return trimSettings.startTimeInNanoseconds / 1000L
    }

    /**
     * A negative end time means no end has been set, so the full duration is used.
     */
    private fun getEndTimeInMicroseconds(): Long {
        val nanoseconds = trimSettings.endTimeInNanoseconds
        return if (nanoseconds < 0) {
            videoState.duration
        } else {
            nanoseconds / 1000L
        }
    }

    private fun setCurrentTimeInMicroseconds(value: Long) {
        currentTimeMicros = value
        videoState.seekRequest = value * 1000L
    }

    /**
     * Keeps the start between zero and one second (1,000,000 µs) before the end, then stores it in
     * nanoseconds; with the end at 10 s, dragging to 9.5 s stores 9 s.
     */
    private fun setStartTimeInMicroseconds(value: Long) {
        trimSettings.startTimeInNanoseconds = clamp(value, 0L,
                getEndTimeInMicroseconds() - 1000000)
                .times(1000L)
        invalidate()
    }

    /**
     * Keeps the end at least one second after the start and no later than the duration; with the
     * start at 2 s, a value of 2.4 s becomes 3 s.
     */
    private fun setEndTimeInMicroseconds(value: Long) {
        trimSettings.endTimeInNanoseconds = clamp(value,
                getStartTimeInMicroseconds() + 1000000, videoState.duration)
                .times(1000L)
        invalidate()
    }

    /**
     * Maps x linearly onto the content span. Example: width 1040 with 20 px padding on each side
     * leaves 1000 px, so with a duration of 10,000,000 µs, posX 520 gives 500 × 10,000,000 / 1000
     * = 5,000,000 µs. Touches outside the span are clamped to 0 or the duration.
     */
    private fun convertPositionToTime(posX: Float): Long {
        val availableWidth = width - paddingRight - paddingLeft
        return clamp(((posX - paddingLeft) * videoState.duration / availableWidth).roundToLong(), 0L, videoState.duration)
    }

    /**
     * Inverse of convertPositionToTime: 5,000,000 µs in the example above maps to 1000 × 5,000,000
     * / 10,000,000 + 20 = 520. The product is computed as a Long before the division.
     */
    private fun convertTimeToPosition(timeInMicroseconds: Long): Float {
        val availableWidth = width - paddingRight - paddingLeft
        return clamp((availableWidth * timeInMicroseconds).toFloat() / videoState.duration + paddingLeft,
                paddingLeft.toFloat(), (width - paddingRight).toFloat())
    }

    /**
     * Each line is shifted inward by half the stroke width, so the whole stroke lies inside rect.
     */
    private fun drawHandleStrokes(canvas: Canvas, rect: MultiRect) {
        val offset = handleStrokePaint.strokeWidth / 2

        canvas.drawLine(rect.getLeft() + offset, rect.getTop(), rect.getLeft() + offset,
                rect.getBottom(), handleStrokePaint)
        canvas.drawLine(rect.getRight() - offset, rect.getTop(), rect.getRight() - offset,
                rect.getBottom(), handleStrokePaint)
    }

    /**
     * The handleWidth-wide strip just left of the selection; it is used only for touch hit tests.
     */
    private fun createStartHandleRect(): MultiRect {
        return createSelectionRect().apply {
            setRight(getLeft())
            setLeft(getLeft() - handleWidth * density)
        }
    }

    private fun createEndHandleRect(): MultiRect {
        return createSelectionRect().apply {
            setLeft(getRight())
            setRight(getRight() + handleWidth * density)
        }
    }

    /**
     * A touchWidth × touchHeight box centred on the point; draw places the grip strokes at the
     * edges of these boxes.
     */
    private fun createTouchRect(posX: Float, posY: Float): MultiRect {
        return MultiRect.obtain(
                posX - touchWidth * density / 2,
                posY - touchHeight * density / 2,
                posX + touchWidth * density / 2,
                posY + touchHeight * density / 2)
    }

    /**
     * A bar thumbWidthPadding wide at the current time, inset from the top and bottom by
     * thumbTopPadding.
     */
    private fun createTimeMarkerRect(): MultiRect {
        val x = convertTimeToPosition(getCurrentTimeInMicroseconds())
        val y = thumbTopPadding * density
        return MultiRect.obtain(
                x - thumbWidthPadding * density / 2,
                y,
                x + thumbWidthPadding * density / 2,
                (height - y))
    }

    private fun createContentRect(): MultiRect {
        val availableHeight = height - paddingTop - paddingBottom
        return MultiRect.obtain(
                paddingLeft,
                paddingTop,
                width - paddingRight,
                paddingTop + availableHeight)
    }

    private fun createTimeHandleRect(): MultiRect {
        val rect = createSelectionRect()
        // The handle frame: the selection grown by the handle width at the sides and the time bar
        // height at the top and bottom.
        rect.inset(
                -handleWidth * density, -timeBarHeight * density)
        return rect
    }

    private fun createSelectionRect(): MultiRect {
        val availableHeight = height - paddingTop - paddingBottom
        val left = convertTimeToPosition(getStartTimeInMicroseconds())
        val right = convertTimeToPosition(getEndTimeInMicroseconds())
        val top = paddingTop.toFloat()
        return MultiRect.obtain(
                left, top, right, top + availableHeight)
    }

    /**
     * Only frames newer than the current placeholder replace it, and onSizeChanged resets the time
     * to -1 so the first frame after a resize is accepted. Views that still lack their own frame
     * then take the new placeholder.
     */
    private fun applyThumbnail(thumbnail: Bitmap, timeInUs: Long) {
        // Ignore older thumbs
        if (timeInUs <= lastThumbnailTimeMicros) {
            return
        }
        lastThumbnailTimeMicros = timeInUs
        lastThumbnail = thumbnail
        for (i in 0..childCount) {
            (getChildAt(i) as? ThumbnailView)?.loadThumbnail()
        }
    }

    /**
     * Every rect obtained here is adopted by the pool and released by the recycle call at the end.
     * super.draw paints the thumbnail children first, so the overlay drawn below covers them.
     */
    override fun draw(canvas: Canvas) {
        val pool = ReusableBitmapHolder.POOL.acquireOrCreate()
        super.draw(canvas)

        val radius = cornerRadius * density
        val selectionRect = createSelectionRect()
        pool.adopt(selectionRect)
        val handleRect = createTimeHandleRect()
        pool.adopt(handleRect)
        val timeMarkerRect = createTimeMarkerRect()
        pool.adopt(timeMarkerRect)

        val startTouchRect = createTouchRect((selectionRect.getLeft() + handleRect.getLeft()) / 2, handleRect.centerY())
        pool.adopt(startTouchRect)
        val endTouchRect = createTouchRect((selectionRect.getRight() + handleRect.getRight()) / 2, handleRect.centerY())
        pool.adopt(endTouchRect)
        // Isolates the frame in its own layer, so the DST_OUT cut clears only the frame and not
        // the thumbnails beneath it.
        canvas.saveLayer(handleRect, null, Canvas.ALL_SAVE_FLAG)

        canvas.drawRoundRect(handleRect, radius, radius, selectionPaint)
        canvas.drawRect(selectionRect, maskPaint)

        canvas.restore()

        // Each grip box is centred midway between a selection edge and the matching frame edge, so
        // the strokes sit inside the handles.
        drawHandleStrokes(canvas, startTouchRect)
        drawHandleStrokes(canvas, endTouchRect)
        // The marker is hidden while either trim handle is dragged.
        if (dragMode == DragMode.TIME || dragMode == null) {
            canvas.drawRoundRect(timeMarkerRect, timeMarkerRect.width(), timeMarkerRect.width(), timeMarkerPaint)
        }
        pool.recycle()
    }

    /**
     * The state listener posts this call so the redraw runs on the view's thread.
     */
    fun refresh() {
        invalidate()
    }

    /**
     * Listeners are registered only while the view is attached to the state, and onStateDetached
     * removes them in mirror order.
     */
    override fun onStateAttached(stateHandler: EditorStateHandler?) {
        super.onStateAttached(stateHandler)
        attached = true
        videoState.addListener(stateListener)
        trimSettings.addListener(stateListener)
    }

    /**
     * attached is cleared first, so loaders that are already queued skip their fetch.
     */
    override fun onStateDetached(stateHandler: EditorStateHandler?) {
        attached = false
        videoState.removeListener(stateListener)
        trimSettings.removeListener(stateListener)
        super.onStateDetached(stateHandler)
    }

    /**
     * Moves the marker and the handles with the playback and the trim range.
     */
    private val stateListener = StateChangeListener { post { refresh() } }

    /**
     * The cell count is the content width divided by a cell width of height × thumbAspectRatio;
     * 1000 × 80 content gives 1000 / 50 = 20 cells. Views are then added or removed to match that
     * count, with equal weights.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        lastThumbnailTimeMicros = -1

        val oldCount = childCount
        val newCount = with(createContentRect()) {
            (getWidth() / (getHeight() * thumbAspectRatio))
                    .roundToInt()
                    .also { recycle() }
        }

        val maxImageSize = 64 * density

        if (newCount > oldCount) {
            for (i in oldCount until newCount) {
                addView(ThumbnailView(context, maxImageSize.toInt()),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
        } else if (newCount <= oldCount) {
            for (i in oldCount - 1 downTo newCount) {
                removeViewAt(i)
            }
        }

        // Each cell gets time i × span, and setting that time starts its load. With a duration of
        // 10,000,000 µs and 20 cells the span is 500,000 µs, so cell 3 shows 1,500,000 µs.
        thumbTimeSpan = videoState.duration.toFloat() / newCount
        for (i in 0..newCount) {
            (getChildAt(i) as? ThumbnailView)?.timeInMicroseconds = (thumbTimeSpan * i).roundToLong()
        }
    }

    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        var isHandled = false

        val pool = ReusableBitmapHolder.POOL.acquireOrCreate()

        val event = TouchEvent.obtain(rawEvent).also {
            pool.adopt(it)
        }

        when {
            // Hit tests run in this order: start handle, end handle, then marker, each grown by
            // touchRange, and the first hit wins where areas overlap. A seek session begins only
            // when something was grabbed.
            event.isDown -> {
                val startRect = createStartHandleRect().also {
                    pool.adopt(it)
                }
                startRect.expand(touchRange * density)
                if (event.hitTest(startRect)) {
                    dragMode = DragMode.START
                    isHandled = true
                } else {
                    val endRect = createEndHandleRect().also {
                        pool.adopt(it)
                    }
                    endRect.expand(touchRange * density)
                    if (event.hitTest(endRect)) {
                        dragMode = DragMode.END
                        isHandled = true
                    } else {
                        val timeRect = createTimeMarkerRect().also {
                            pool.adopt(it)
                        }
                        timeRect.expand(touchRange * density)
                        if (event.hitTest(timeRect)) {
                            dragMode = DragMode.TIME
                            isHandled = true
                        } else {
                            dragMode = null
                            isHandled = false
                        }
                    }
                }
                if (isHandled) {
                    videoState.onSeekStart()
                }
            }
            // Lifting the finger ends the drag and the seek session.
            event.isUp -> {
                dragMode = null
                videoState.onSeekStop()
            }
            else -> {
                event.obtainTransformDifference().also {
                    pool.adopt(it)
                }.apply {
                    // Only the first pointer's x is used. Every drag mode also requests a seek to
                    // that time, so the preview shows the frame at the dragged handle.
                    val time = convertPositionToTime(event.getPosition(0)[0])
                    dragMode?.also {
                        videoState.seekRequest = time * 1000L
                        isHandled = true
                        when (it) {
                            DragMode.START -> setStartTimeInMicroseconds(time)
                            DragMode.TIME -> setCurrentTimeInMicroseconds(time)
                            DragMode.END -> setEndTimeInMicroseconds(time)
                        }
                    }
                }
            }
        }

        // Events not claimed here go to the base class, and the pool is recycled only after that
        // call.
        val result = isHandled || super.onTouchEvent(rawEvent)
        pool.recycle()
        return result
    }

    internal enum class DragMode {
        START,
        TIME,
        END
    }

    /**
     * One thumbnail cell; it shows the frame at its own time, fetched at imageSize.
     */
    inner class ThumbnailView(
            context: Context,
            private val imageSize: Int
    ) : ImageView(context) {

        private var thumbnail: Bitmap? = null

        /**
         * Assigning a time schedules the loader task; the retry path reassigns the same value to
         * run the load again.
         */
        var timeInMicroseconds: Long = 0
            set(value) {
                field = value
                updateThumb.execute()
            }

        var updateThumb: ThreadUtils.NamedTask = ThumbnailLoader("TrimSlider", this)

        init {
            scaleType = ScaleType.CENTER_CROP
        }

        /**
         * Placeholder opacity drops with distance in time. With a span of 500,000 µs and the
         * placeholder 1,000,000 µs away, alpha is 500,000 / 1,500,000 ≈ 0.33, and at the same time
         * it is 1.
         */
        fun loadThumbnail() {
            if (thumbnail == null) {
                lastThumbnail?.let {
                    setImageBitmap(it)
                    alpha = thumbTimeSpan / (abs(timeInMicroseconds - lastThumbnailTimeMicros) + thumbTimeSpan)
                }
            }
        }

        /**
         * Fetches the frame only while the view is attached, then posts the result back to the
         * view's thread.
         */
        private inner class ThumbnailLoader(name: String, private val thumbnailView: ThumbnailView) : ThreadUtils.NamedTask(name) {
            override fun run() {
                if (attached) {
                    // With no video source the thumbnail stays null, which takes the retry path
                    // below.
                    loadState.videoSource?.getThumbnail(thumbnailView.timeInMicroseconds, thumbnailView.imageSize).also { thumbnailView.thumbnail = it }

                    thumbnailView.post {
                        val t = thumbnailView.thumbnail
                        // A null frame reassigns the time, which reschedules this task, so loading
                        // repeats until a frame arrives or the view detaches. A frame that does
                        // arrive is offered as the shared placeholder and shown fully opaque.
                        if (t == null) {
                            // if not successful, retry to load
                            thumbnailView.timeInMicroseconds = thumbnailView.timeInMicroseconds
                        } else {
                            applyThumbnail(thumbnailView.thumbnail!!, thumbnailView.timeInMicroseconds)
                            thumbnailView.setImageBitmap(thumbnailView.thumbnail)
                            thumbnailView.alpha = 1f
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared, mutable styling defaults for every instance; sizes are multiplied by density where
     * used. The color fields hold resource ids that are read when the paints are created.
     */
    companion object {
        /**
         * Cell width divided by cell height; onSizeChanged uses it to choose the number of cells.
         */
        @JvmField
        var thumbAspectRatio: Float = .625f

        @JvmField
        var thumbHandleColor: Int = R.color.imgly_thumb_handle_color

        @JvmField
        var thumbTopPadding: Float = 4f

        @JvmField
        var thumbWidthPadding: Float = 4f

        @JvmField
        var cornerRadius: Float = 4f

        /**
         * How far the handle frame extends beyond each selection edge; this strip is also the
         * handle hit area.
         */
        @JvmField
        var handleWidth: Float = 24f

        @JvmField
        var timeBarHeight: Float = 4f

        @JvmField
        var highlightColor: Int = R.color.imgly_highlight_color

        @JvmField
        var strokeColor: Int = R.color.imgly_thumb_handle_color

        @JvmField
        var touchWidth: Float = 8f

        @JvmField
        var touchHeight: Float = 20f

        @JvmField
        var strokeWidth: Float = 2f

        /**
         * The margin added around the handles and the marker for touch hit tests.
         */
        @JvmField
        var touchRange: Float = 46f
    }
}
