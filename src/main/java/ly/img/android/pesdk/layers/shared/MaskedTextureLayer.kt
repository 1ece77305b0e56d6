/*
 * Draws a 512x512 bitmap, filled by AppContextProvider.fillBitmap, as a textured GL quad centered
 * on the image and clipped to it. initialize creates the shape, texture, scissor and program, and
 * onDraw uploads the bitmap once on its first call. Each frame builds a context rect around the
 * image rect and takes its corners. It maps them through the request transformation, loads them as
 * quad vertices and draws a four-vertex triangle strip inside the scissor region.
 */
package ly.img.android.pesdk.layers.shared

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.AppContextProvider
import ly.img.android.result.pool.MultiRect
import ly.img.android.result.pool.MultiRectMatrix
import ly.img.android.gl.programs.GlShapeDrawProgram
import ly.img.android.gl.quad.GlShape
import ly.img.android.gl.quad.ScissorRegion
import ly.img.android.gl.quad.ShapeUtils
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.StateLayer
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo
import ly.img.android.pesdk.utils.TouchEvent

class MaskedTextureLayer(stateHandler: EditorStateHandler) : StateLayer(stateHandler) {

    /**
     * One (u, v) texture coordinate per vertex of the four-vertex strip, covering the whole
     * texture.
     */
    private val unitQuadCoords = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private val shapeVertices = FloatArray(8)

    private lateinit var layerShape: GlShape

    private lateinit var texture: GlImageTexture
    private lateinit var scissor: ScissorRegion
    private lateinit var programLayerDraw: GlShapeDrawProgram
    /**
     * Guards initTexture so the bitmap is created and uploaded only once, lazily in onDraw after
     * initialize has created the texture.
     */
    private var isTextureInitialized = false

    private val transformedPoints = FloatArray(8)
    private val lastRect = Rect()
    private val lastRectF = RectF()

    private val transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    init {
        setNeedsSetup(false)
    }

    /**
     * Creates the 512x512 texture bitmap and uploads it to the texture.
     */
    private fun initTexture() {
        // Pooled rect used only for the fill call and recycled right after.
        val rect = MultiRect.obtain(0f, 0f, 512f, 512f)
        val memoryBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        AppContextProvider.fillBitmap(memoryBitmap, rect, 0f, 0f)
        rect.recycle()

        texture.setBitmap(memoryBitmap)
        isTextureInitialized = true
        onRelease()
    }

    /**
     * Creates a MultiRect of the 512x512 texture, fitted into and centered on the given context rect.
     */
    fun createContextRect(contextRect: RectF): MultiRect =
            MultiRect.obtain()
                    .also {
                        // The 512x512 size is passed as the content size and the context rect's
                        // size as the target; the result is then recentered on the context rect.
                        MultiRect.generateCenter(it, 512.0, 512.0,
                                contextRect.width().toDouble(), contextRect.height().toDouble(), false)
                        it.setCenter(contextRect.centerX(), contextRect.centerY())
                    }

    override fun respondsToClick(): Boolean = false

    override fun onRectChanged(rect: Rect) {
        lastRect.set(rect)
        lastRectF.set(rect)
    }

    override fun onTouchEvent(event: TouchEvent) {}

    override fun consumesTouch(event: TouchEvent): Boolean = false

    /**
     * GL objects are created here rather than in the constructor; all are lateinit and must exist
     * before onDraw runs.
     */
    override fun initialize(): Boolean {
        scissor = ScissorRegion()
        layerShape = GlShape(ShapeUtils.QUAD_VERTICES, false)
        // Linear filtering with clamp-to-edge avoids sampling past the bitmap border when the quad
        // is scaled.
        texture = GlImageTexture().apply { setFilter(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE) }
        programLayerDraw = GlShapeDrawProgram()
        return true
    }

    override fun onRelease() {
        super.onRelease()
    }

    override fun onDraw(requested: OperatorInfo) {
        if (!isTextureInitialized) {
            initTexture()
        }

        val imageRect = transformSettings.obtainImageRect(requested.transformation)
        val stageRect = requested.region
        // Restricts drawing to the image rect within the requested region, so the quad cannot
        // paint outside the image.
        scissor.set(imageRect, stageRect)
        scissor.enable()

        val contextRect = createContextRect(imageRect)
        // Corner points of the context rect, in image coordinates before transformation.
        contextRect.fillCornerPoints(transformedPoints)
        contextRect.recycle()
        imageRect.recycle()

        // Pooled matrix set to the request transformation, used to map the corners and recycled
        // right after.
        MultiRectMatrix.obtain().apply {
            set(requested.transformation)
            mapPoints(transformedPoints)
        }.recycle()

        System.arraycopy(transformedPoints, 0, shapeVertices, 0, shapeVertices.size)
        ShapeUtils.calculate(transformedPoints, requested.region)

        // The mapped corners are copied into shapeVertices and set against the requested region
        // before becoming the quad's vertices.
        ShapeUtils.setPoints(shapeVertices, requested.region)
        layerShape.setShape(shapeVertices, unitQuadCoords)
        layerShape.enable(programLayerDraw)
        programLayerDraw.setTexture(texture)
        // Four vertices as a triangle strip draw the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        layerShape.disable()
        // Scissor is disabled after drawing so later GL draws are not clipped to this image rect.
        scissor.disable()
    }
}
