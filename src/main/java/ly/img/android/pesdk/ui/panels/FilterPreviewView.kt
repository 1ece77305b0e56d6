/*
 * Draws the shared preview texture from RoxLoadOperation onto a full rectangle, with a shader
 * picked by the type of the current filter. A LutFilter goes through the LUT program with a lookup
 * texture. A ScaledFilter goes through the duo-tone program. Any other filter, or none, is drawn
 * unchanged. setFilter only stores the filter and raises filterChanged, and drawFrame uses that
 * flag to upload the LUT bitmap once per change. When no preview texture is loaded, the frame is
 * only cleared to black.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlShape
import ly.img.android.gl.quad.ShapeUtils
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.core.backend.opengl.programs.DuoToneProgram
import ly.img.android.core.backend.opengl.programs.LutProgram
import ly.img.android.pesdk.backend.filter.FilterBase
import ly.img.android.pesdk.backend.filter.LutFilter
import ly.img.android.pesdk.backend.filter.ScaledFilter
import ly.img.android.pesdk.backend.operator.roxoperator.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.GlPreviewView

open class FilterPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : GlPreviewView(context, attrs, defStyleAttr) {

    private val shape by Delegate {
        GlShape(ShapeUtils.RECT, true)
    }

    private var filter: FilterBase? = null

    private val lutProgram by Delegate {
        LutProgram()
    }

    private val duoToneProgram by Delegate {
        DuoToneProgram()
    }

    private val shapeDrawProgram by Delegate {
        GlShapeDrawProgram()
    }

    private val lutTexture by Delegate {
        GlImageTexture().apply {
            setFilter(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    /**
     * Written by setFilter and read by drawFrame without a lock. compareAndSet in drawFrame lets
     * only one frame take each change.
     */
    private val filterChanged = AtomicBoolean(false)

    override fun shouldDraw() = true

    override fun drawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Reads the filter once, so the type checks and uniforms of this frame all use one object
        // even if setFilter replaces it during the frame.
        val currentFilter = this.filter
        RoxLoadOperation.previewTexture?.let { loadResult ->
            if (currentFilter is LutFilter) {
                // Example: setFilter(A) sets the flag to true. The next frame swaps it to false
                // and uploads A's bitmap, and later frames skip the upload.
                if (filterChanged.compareAndSet(true, false)) {
                    lutTexture.setBitmap(currentFilter.getLutBitmap())
                    // A filter set after currentFilter was read keeps its upload for its frame.
                    if (this.filter !== currentFilter) filterChanged.set(true)
                }

                // The width, height and textureSize values come from the filter to describe its
                // lookup texture, and intensity is fixed at 1.
                lutProgram.apply {
                    shape.enable(this)
                    sourceTexture = loadResult
                    lutTexture = this@FilterPreviewView.lutTexture
                    height = currentFilter.height
                    width = currentFilter.width
                    intensity = 1f
                    textureSize = currentFilter.getTextureSize()
                }
                shape.draw()
                shape.disable()
            } else if (currentFilter is ScaledFilter) {
                duoToneProgram.apply {
                    shape.enable(this)
                    sourceTexture = loadResult
                    // The offset is always 0 here, so only the filter's two values vary.
                    offset = 0F
                    firstValue = currentFilter.firstValue
                    secondValue = currentFilter.secondValue
                }
                shape.draw()
                shape.disable()
            } else {
                shapeDrawProgram.apply {
                    shape.enable(this)
                    setTexture(loadResult)
                }
                shape.draw()
                shape.disable()
            }
            // Clears the base view's pending draw request through post after a frame has been
            // rendered.
            if (isDrawRequested) {
                post { clearDrawRequest() }
            }
        }
    }

    /**
     * Makes no GL call; the bitmap upload waits for the next drawFrame. A non-LUT filter also
     * raises the flag, and it stays raised until a LUT filter is drawn, so switching back to one
     * always uploads its bitmap.
     */
    open fun setFilter(filter: FilterBase) {
        this.filter = filter
        filterChanged.set(true)
    }
}
