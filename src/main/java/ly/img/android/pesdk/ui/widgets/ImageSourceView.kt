/*
 * Shows bitmaps, drawables, resource ids or ImageSource objects, wrapping each request in a
 * ContentState with an increasing id. Bitmaps, drawables, resources and static resource-backed
 * sources are handed straight to ImageView. Any other ImageSource is stored as pendingContent and
 * decoded by a per-view SourceLoader task. The loader reads the pending state through the main
 * thread, builds a new state holding the decoded bitmap or drawable, and returns it via
 * setContentFromWorker, which applies it only if its id still matches the pending one. The view
 * listens to ProviderState only while attached to a window.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.ImageView
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import ly.img.android.EditorProduct
import ly.img.android.AppContextProvider
import ly.img.android.result.ImageSize
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.ProviderState
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Image View which can load [ly.img.android.pesdk.backend.decoder.ImageSource]
 *
 */
open class ImageSourceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : ImageView(context, attrs, defStyleAttr), ProviderState.Listener {

    companion object {
        /**
         * Shared by every instance and read by SourceLoader off the main thread; when false, GIF
         * sources are decoded to a still bitmap instead of using their drawable.
         */
        @JvmField
        var gifAnimationEnabled = true
    }

    /**
     * Null when the context has no state handler, so the attach and detach listener calls are
     * skipped.
     */
    val stateHandler: EditorStateHandler? =
            try {
                EditorStateHandler.fromContext(context)
            } catch (e: EditorStateHandler.StateHandlerException) {
                null
            }

    /**
     * Non-null while a load is outstanding; it is written on the main thread, and the loader reads
     * it through ThreadUtils.runOnMainThread.
     */
    private @Volatile
    var pendingContent: ContentState? = null

    /**
     * Last state passed to setContent; it lets setContent skip reloading an ImageSource that is
     * already shown.
     */
    private @Volatile
    var content: ContentState? = null

    /**
     * Requests set one content field; loader results also keep imageSource next to the decoded
     * bitmap or drawable, under the id of the request.
     */
    private inner class ContentState(
            val id: Int = contentId++,
            val resourceId: Int = 0,
            val bitmap: Bitmap? = null,
            val drawable: Drawable? = null,
            val imageSource: ImageSource? = null) {
        private var viewSize = ImageSize(0, 0)

        /**
         * False only for sources that have a resource id and are static; every other source,
         * including one without a resource id, goes through the loader.
         */
        val animated = imageSource?.let(fun(imageSource: ImageSource): Boolean {
            return !(imageSource.hasResourceId() && imageSource.isStaticImage)
        }) ?: false
        /**
         * Fixed from the view's scale type when the state is created; for any type but CENTER the
         * decode size is the view size.
         */
        private val scaled = scaleType != ScaleType.CENTER
        var targetSize: ImageSize = ImageSize(0, 0)
            get() {

                // An empty result is not kept, so a read before the view has a size is retried on
                // the next read. Example: a FIT_CENTER view of 300x200 gives 300x200 whatever the
                // source size; with no content at all the size is 1x1.
                if (field.isEmpty()) {
                    when {
                        scaled -> field = resolveViewSize()
                        bitmap != null -> field = ImageSize(bitmap.width, bitmap.height)
                        drawable != null -> {
                            // Drawables reporting no intrinsic size (zero or negative) borrow that
                            // dimension from the view.
                            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else resolveViewSize().width
                            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else resolveViewSize().height
                            field = ImageSize(width, height)
                        }
                        resourceId != 0 ->
                            BitmapUtils.decodeSize(AppContextProvider.getAppResources(), resourceId).let {
                                field = ImageSize(it[0], it[1])
                            }
                        imageSource != null ->
                            imageSource.size.let { size ->
                                field = size
                            }
                        else -> field = ImageSize(1, 1)
                    }
                }
                return field
            }

        private fun setViewSize(size: ImageSize) {
            viewSize = size
        }

        /**
         * Caches the view size once both sides are positive; otherwise it posts a read to the main
         * thread and returns the size it has now, which may still be empty.
         */
        private fun resolveViewSize(): ImageSize {
            if (viewSize.isEmpty()) {
                val view = this@ImageSourceView

                val width = view.width
                val height = view.height
                if (width > 0 && height > 0) {
                    viewSize = ImageSize(width, height)
                } else {
                    ThreadUtils.runOnMainThread {
                        setViewSize(ImageSize(view.width, view.height))
                    }
                }
            }
            return viewSize
        }
    }

    /**
     * Incremented each time a ContentState is built with the default id; loader results pass the
     * request's id explicitly, so they don't advance it.
     */
    private var contentId = 0
    private var product = EditorProduct.fromContext(context)

    /**
     * The identity hash gives each view's loader task its own name.
     */
    private val sourceLoader = SourceLoader("ImageSourceView-SourceLoader" + System.identityHashCode(this), this)

    /**
     * Layout attributes named src or srcCompat that start with "@" are looked up as resource
     * names, first without the "@" and then with it, and loaded as an ImageSource.
     */
    init {
        attrs?.let { attr ->
            for (i in 0 until attr.attributeCount) {
                val attribute = attr.getAttributeName(i)
                if (attribute == "src" || attribute == "srcCompat") {
                    val resource = attr.getAttributeValue(i)
                    if (resource.startsWith("@")) {
                        var id = resources.getIdentifier(resource.substring(1), null, context.packageName)
                        if (id == 0) {
                            id = resources.getIdentifier(resource, null, context.packageName)
                        }
                        setImageSource(ImageSource.create(id))
                    }
                }
            }
        }
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        setContent(ContentState(bitmap = bitmap))
    }

    override fun setImageDrawable(drawable: Drawable?) {
        setContent(ContentState(drawable = drawable))
    }

    override fun setImageResource(resource: Int) {
        setContent(ContentState(resourceId = resource))
    }

    fun setImageSource(imageSource: ImageSource?) {
        // The source gets the view's context before it is queued or decoded.
        imageSource?.setContext(context)
        setContent(ContentState(imageSource = imageSource))
    }

    /**
     * Checked in order bitmap, resource, drawable, imageSource. Loader results carry a bitmap or
     * drawable, so they land in the first branches and clear pendingContent, which ends the load.
     */
    private fun setContent(c: ContentState) {
        when {
            c.bitmap != null -> {
                pendingContent = null
                super.setImageBitmap(c.bitmap)
            }
            c.resourceId != 0 -> {
                pendingContent = null
                super.setImageResource(c.resourceId)
            }
            c.drawable != null -> {
                pendingContent = null
                super.setImageDrawable(c.drawable)
            }
            c.imageSource != null -> c.imageSource.let {
                if (it != content?.imageSource) {
                    // The old image is cleared at once so it isn't shown while the new source
                    // decodes.
                    if (c.animated) {
                        pendingContent = c
                        super.setImageDrawable(null)
                        sourceLoader.execute()
                    } else {
                        pendingContent = null
                        super.setImageResource(it.resourceId)
                    }
                }
            }
        }

        content = c
    }


    /**
     * Runs on the main thread. A stale result starts the loader again for the newer pending
     * request; if nothing is pending any more, the result is dropped.
     */
    private fun setContentFromWorker(loadedContent: ContentState) {
        ThreadUtils.runOnMainThread {
            if (pendingContent?.id == loadedContent.id) {
                setContent(loadedContent)
            } else if (pendingContent != null) {
                sourceLoader.execute()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stateHandler?.getStateModel(ProviderState::class)?.addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateHandler?.getStateModel(ProviderState::class)?.removeListener(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // Only the first change from no size to a real size restarts a load that the loader
        // skipped because its target size was empty.
        if (oldW <= 0 && oldH <= 0 && w > 0 && h > 0) {
            if (pendingContent != null) {
                sourceLoader.execute()
            }
        }
    }

    /**
     * Decodes on its own task thread. Only the final hand-back of the result touches the view.
     */
    class SourceLoader(name: String, private val view: ImageSourceView) : ThreadUtils.Task(name) {
        override fun run() {
            var current = ThreadUtils.runOnMainThread { view.pendingContent }
            if (current != null) {

                val source = current.imageSource
                if (source != null) {

                    // With an empty size nothing is decoded. The unchanged pending state is then
                    // handed back, leaving the request pending until onSizeChanged starts the
                    // loader again.
                    val size = current.targetSize
                    if (!size.isEmpty()) {
                        // GIFs keep the source's own drawable so they can animate; this is skipped
                        // for the PESDK product or when the global flag is off.
                        val gif = ImageSourceView.gifAnimationEnabled && view.product !== EditorProduct.PESDK && source.imageFormat == ImageFileFormat.GIF
                        val stateList = source.stateList != null
                        when {
                            gif -> current = view.ContentState(id = current.id, drawable = source.drawable, imageSource = source)
                            stateList -> {
                                // Each listed state gets its own bitmap at the target size, all
                                // combined into one StateListDrawable.
                                val drawable = StateListDrawable().apply {
                                    source.stateList!!.forEach { state ->
                                        addState(state.state, BitmapDrawable(AppContextProvider.getAppResources(), source.getBitmap(size.width, size.height, true, state)))
                                    }
                                }
                                current = view.ContentState(id = current.id, drawable = drawable, imageSource = source)
                            }
                            else -> current = view.ContentState(id = current.id, bitmap = source.getBitmap(size.width, size.height, true, view.drawableState), imageSource = source)

                        }
                    }
                    view.setContentFromWorker(current)

                }
            }
        }
    }
}
