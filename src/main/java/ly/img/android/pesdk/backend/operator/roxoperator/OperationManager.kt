/*
 * Builds two chains of RoxOperation nodes, one for preview and one for export, from arrays of
 * operation classes. Each class gets one instance, which is cached, bound to the state handler,
 * called back on and registered, and both chains reuse these instances. Dirty notices from any
 * operation reach the one listener as onUpdate. Set a chain before render, which starts from that
 * chain's head.
 */
package ly.img.android.pesdk.backend.operator.roxoperator

import ly.img.android.gl.quad.GlResource
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler

class OperationManager @JvmOverloads constructor(
    private val stateHandler: EditorStateHandler,
    private val headlessRendered: Boolean = false
) : GlResource(), RoxOperation.OperationCallback {

  private var previewOperation: RoxOperation? = null
  private var exportOperation: RoxOperation? = null

  private var callback: ManagerCallback? = null
  private val operationCache = mutableMapOf<Class<out RoxOperation>, RoxOperation>()

  /**
   * Appends operation at the tail of the chosen chain and keeps the first one as head; with head
   * A, linking B sets A's successor to B and the head stays A.
   */
  private fun link(operation: RoxOperation, export: Boolean) {
    if (export) {
      var op = operation
      exportOperation?.let {
        it.lastAtExport().nextExportOperation = op
        op = it
      }
      exportOperation = op
    } else {
      var op = operation
      previewOperation?.let {
        it.last().nextOperation = op
        op = it
      }
      previewOperation = op
    }
  }

  /**
   * A class seen before returns its cached instance, so repeated set calls never create or
   * register it again.
   */
  private fun getOrCreateOperation(c: Class<out RoxOperation>) =
      operationCache.getOrPut(c) {
        c.newInstance().also {
          it.bindStateHandler(stateHandler)
          it.setCallback(this@OperationManager)
          it.isHeadlessRendered = headlessRendered
          stateHandler.register(it)
        }
      }

  private fun setOperations(
      operations: Array<out Class<out RoxOperation>>,
      export: Boolean
  ) {
    // Unlinks the earlier chain, so no cached operation keeps a successor or predecessor from it.
    var old = if (export) exportOperation else previewOperation
    while (old != null) {
      val next = if (export) old.nextExportOperation else old.nextOperation
      if (export) old.nextExportOperation = null
      else old.nextOperation = null
      old = next
    }

    if (export) exportOperation = null
    else previewOperation = null

    // Linking follows array order, so the first class becomes the head that render starts from.
    for (c in operations) {
      val operation = getOrCreateOperation(c)

      link(operation, export)
    }
  }

  override fun onDirty(operation: RoxOperation) {
    callback?.onUpdate()
  }

  fun setListener(callback: ManagerCallback?) {
    this.callback = callback
  }

  fun setExportOperations(
      vararg operations: Class<out RoxOperation>
  ) = setOperations(operations, true)

  fun setPreviewOperations(
      vararg operations: Class<out RoxOperation>
  ) = setOperations(operations, false)

  /**
   * Registers again here because onRelease unregisters every cached operation.
   */
  override fun onRebound() {
    super.onRebound()
    operationCache.forEach { (_, operation) ->
      stateHandler.register(operation)
    }
  }

  override fun onRelease() {
    operationCache.forEach { (_, operation) ->
      operation.releaseGlContext()
      stateHandler.unregister(operation)
    }
  }

  fun render(preview: Boolean) {
    // True selects the preview chain and false the export chain.
    val next = if (preview) previewOperation else exportOperation
    if (next == null) throw RuntimeException(
        "Operator can't render, because it has no Operations")

    next.render(preview)
  }

  interface ManagerCallback {
    fun onUpdate()
  }
}
