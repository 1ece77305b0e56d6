/*
 * Exports the stage region in tiles of at most 2048 pixels per edge. startExport measures the
 * stage rect, counts the tiles and allocates one ARGB bitmap. processChunk is then called with
 * rising steps, renders one tile per step, pastes it into the bitmap and reports progress. After
 * the last tile it returns DONE, and finishingExport encodes the bitmap through writeBitmap and
 * frees it.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlin.math.roundToInt
import ly.img.android.AppContextProvider
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.operator.roxoperator.RoxSaveOperation
import ly.img.android.playback.GlTexture
import ly.img.android.result.pool.MultiRect

/**
 * Renders the stage region of the image tile by tile into a bitmap and writes it as a PNG to
 * [EditorSaveState.outputUri].
 */
open class BitmapRoxSaver(saveOperation: RoxSaveOperation) : RoxSaver(saveOperation) {

  protected val showState: EditorShowState by lazy { stateHandler[EditorShowState::class.java] }
  protected val saveState: EditorSaveState by lazy { stateHandler[EditorSaveState::class.java] }
  private val progressState: ProgressState by lazy { stateHandler[ProgressState::class.java] }

  private val exportRect = MultiRect.permanent()
  private var tilesX = 0
  private var tilesY = 0
  private var bitmap: Bitmap? = null
  private val tileTexture by lazy { GlFrameBufferTexture() }

  override fun startExport() {
    showState.getStageRect(exportRect)
    val width = exportRect.width().roundToInt()
    val height = exportRect.height().roundToInt()
    // Ceiling division: a width of 5000 gives (5000 + 2047) / 2048 = 3 tiles.
    tilesX = (width + TILE_SIZE - 1) / TILE_SIZE
    tilesY = (height + TILE_SIZE - 1) / TILE_SIZE
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  }

  override fun processChunk(iterationStep: Int): ChunkState {
    if (iterationStep >= tilesX * tilesY) {
      return ChunkState.DONE
    }
    val bitmap = bitmap!!
    // Tiles go row by row: with tilesX = 3, step 4 lands at x = 2048, y = 2048.
    val x = (iterationStep % tilesX) * TILE_SIZE
    val y = (iterationStep / tilesX) * TILE_SIZE
    // Tiles in the last column and row are clipped to the bitmap; for a width of 5000 the third
    // column spans 4096 to 5000.
    val tile = MultiRect.obtain(
        exportRect.left + x, exportRect.top + y,
        exportRect.left + Math.min(x + TILE_SIZE, bitmap.width), exportRect.top + Math.min(y + TILE_SIZE, bitmap.height)
    )
    val texture = requestTile(tile)
    tile.recycle()
    // The source is not ready yet, so the same tile is asked for again.
    texture ?: return ChunkState.INIT_PHASE

    val tileBitmap = readBitmap(texture)
    // x and y are offsets within the bitmap, whose origin is the stage rect's top-left corner.
    Canvas(bitmap).drawBitmap(tileBitmap, x.toFloat(), y.toFloat(), null)
    tileBitmap.recycle()

    updatePreviewTexture(texture)
    // Reports finished tiles, so step 0 of 6 reports 1 of 6.
    progressState.updateExportProgress(0, tilesX * tilesY, iterationStep + 1)
    return ChunkState.PROCESSING
  }

  /**
   * A framebuffer texture is read directly; any other texture is first copied into tileTexture.
   */
  private fun readBitmap(texture: GlTexture): Bitmap =
      (texture as? GlFrameBufferTexture ?: tileTexture.also { it.copyFrom(texture) }).bitmap

  override fun finishingExport() {
    // Clearing the field first makes a second call, or a call without startExport, do nothing.
    val bitmap = bitmap ?: return
    this.bitmap = null
    // With no output uri, or no stream from the resolver, nothing is written, but the bitmap is
    // still recycled.
    saveState.outputUri?.let { uri ->
      AppContextProvider.getAppContext().contentResolver.openOutputStream(uri)?.use {
        writeBitmap(bitmap, it)
      }
    }
    bitmap.recycle()
  }

  /**
   * Writes the rendered image in the format of this saver.
   */
  protected open fun writeBitmap(bitmap: Bitmap, out: java.io.OutputStream) {
    // PNG is lossless, so Android ignores the quality value here.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
  }

  override fun startChunkBench() {}

  override fun interruptChunkBench() {}

  companion object {
    /**
     * The edge length of a rendered tile in pixels.
     */
    const val TILE_SIZE = 2048
  }
}
