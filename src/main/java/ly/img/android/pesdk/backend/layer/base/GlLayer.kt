/*
 * Draws a layer with OpenGL in guarded stages: on the first draw, or after the GL resource
 * listener reports a rebind or release, it computes every registered lazy value, then calls
 * initialize() until it succeeds, and only then draws. The base initialize() builds a quad shape
 * and a shape draw program, which drawLayer can use to paint the incoming texture before the
 * subclass's onDraw adds its own output.
 */
package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlResource
import ly.img.android.gl.quad.GlShape
import ly.img.android.gl.quad.ShapeUtils
import ly.img.android.playback.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo

abstract class GlLayer protected constructor(stateHandler: EditorStateHandler) : ManagedLayer(stateHandler) {
    private var pendingSetup = true
    private var pendingRebind = true

    private var layerShape: GlShape? = null
    private var drawProgram: GlShapeDrawProgram? = null
    private var resourceListener: GlResource? = null
    private var released = false

    /**
     * Returns true, so a rebind finishes in one pass; a subclass that returns false makes
     * drawLayer retry initialize() on the next call and skip drawing until then.
     */
    override fun initialize(): Boolean {
        layerShape = GlShape(ShapeUtils.QUAD_VERTICES, true)
        drawProgram = GlShapeDrawProgram()
        return true
    }

    fun drawLayer(requested: OperatorInfo, texture: GlTexture?): Boolean {
        released = false
        if (pendingSetup) {
            pendingSetup = false
            pendingRebind = true
            // Any rebind or release of GL resources sets both flags again, so the next draw
            // repeats the whole setup, lazy values included.
            resourceListener = object : GlResource() {

                override fun onRebound() {
                    super.onRebound()
                    pendingSetup = true
                    pendingRebind = true
                }

                override fun onRelease() {
                    pendingSetup = true
                    pendingRebind = true
                }
            }
            getLazyValues().forEach() {
                it.compute()
            }
        }
        // initialize() runs on each call until it returns true; while it fails, nothing is drawn
        // and false is returned.
        if (pendingRebind) {
            pendingRebind = !initialize()
        }
        if (!pendingRebind) {
            // With flag 16 set, the texture is drawn directly first.
            if (editorShowState.isEnabled(16) && texture != null) {
                val shape = layerShape!!
                val program = drawProgram!!
                shape.enable(program)
                program.setTexture(texture)
                // Four vertices drawn as a triangle strip cover the whole quad with the texture.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                shape.disable()
            }

            onDraw(requested, texture)
            return !released
        }
        return false
    }

    abstract fun isRenderable(): Boolean

    protected abstract fun onDraw(requested: OperatorInfo, texture: GlTexture?)
}
