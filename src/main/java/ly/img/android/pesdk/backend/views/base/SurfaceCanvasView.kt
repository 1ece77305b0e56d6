package ly.img.android.pesdk.backend.views.base

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.gl.view.GlSurfaceBaseView
import ly.img.android.pesdk.backend.views.CanvasDrawable

abstract class SurfaceCanvasView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                          defStyle: Int = 0) :
        GlSurfaceBaseView(context, attrs, defStyle),
        CanvasDrawable, SurfaceHolder.Callback {

    protected var willDrawUi = false
        set(value) {
            field = value
            // The flag is always stored, but the show state only learns of the change when
            // canUpdateShowState() allows it.
            if (canUpdateShowState()) {
                if (value) {
                    showState.addDrawable(this)
                } else {
                    showState.removeDrawable(this)
                }
            }
        }

    // Draws no UI by default.
    override fun onDrawUi(canvas: Canvas) {}

    private val destroyed = AtomicBoolean(false)

    /**
     * Called immediately before a surface is being destroyed. After returning from this method, you may no longer
     * touch the surface.
     *
     * @param holder SurfaceHolder: The SurfaceHolder whose surface is being destroyed.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        destroyed.set(true)
    }


    /**
     * Called immediately after the surface is first created.
     *
     * @param holder SurfaceHolder: The SurfaceHolder whose surface is being created.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Clear the flag before marking the surface valid, so a recreated surface is not still
        // treated as destroyed.
        destroyed.set(false)

        setSurfaceValid(true)
    }

    /**
     * This is called immediately after any structural changes (format or size) have been made to the surface.
     * You are not required to implement this method.
     *
     * @param holder SurfaceHolder
     * @param format Int
     * @param w Int
     * @param h Int
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}

    init {
        uiDensity = resources.displayMetrics.density
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false)
        // Registers this view for surface callbacks; without it surfaceCreated and
        // surfaceDestroyed never run, and the destroyed flag never changes.
        getHolder().addCallback(this)
    }
}
