/*
 * Draws the shared preview texture from RoxLoadOperation unchanged onto a full rectangle over a
 * black clear on every frame. It then clears any pending draw request of the base view through
 * post.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlShape
import ly.img.android.gl.quad.ShapeUtils
import ly.img.android.pesdk.backend.operator.roxoperator.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.GlPreviewView

open class ThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : GlPreviewView(context, attrs, defStyleAttr) {

    private val shape by Delegate {
        GlShape(ShapeUtils.RECT, true)
    }

    private val shapeDrawProgram by Delegate {
        GlShapeDrawProgram()
    }


    override fun shouldDraw() = true

    override fun drawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        shapeDrawProgram.apply {
            shape.enable(this)
            // The non-null assertion means drawFrame needs a loaded preview texture; while
            // previewTexture is null, it throws NullPointerException.
            setTexture(RoxLoadOperation.previewTexture!!)
        }
        shape.draw()
        shape.disable()
        if (isDrawRequested) {
            post { clearDrawRequest() }
        }
    }
}
