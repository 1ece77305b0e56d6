package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * This state is used to specify the provider for this editor.
 */
open class ProviderState : ImglyState() {

  // ------------------------------------------------------------------------
  // region Abstracts
  // ------------------------------------------------------------------------

  /**
   * Override this interface to specify a new listener interface.
   */
  interface Listener

  /**
   * Listeners are held weakly. A caller must keep its own strong reference, or the listener can be
   * dropped without removeListener().
   */
  protected class ListenerSet : WeakCallSet<Listener>()

  // endregion

  // ------------------------------------------------------------------------
  // region Variables
  // ------------------------------------------------------------------------

  private val listeners = ListenerSet()

  // endregion

  // ------------------------------------------------------------------------
  // region Methods
  // ------------------------------------------------------------------------

  /**
   * Add a listener to this [ProviderState]. The listener is held in a weak call set.
   *
   *
   * If you want to manually remove the listener call [removeListener].
   *
   * @param listener to call upon state changes
   */
  fun addListener(listener: Listener) {
    /**
     * Registering does not keep the listener alive.
     */
    listeners.addCallback(listener)
  }

  /**
   * Removes a listener to this [ProviderState].
   *
   * @param listener instance to be removed.
   */
  fun removeListener(listener: Listener) {
    // Removing a listener that was never added is passed straight to the set.
    listeners.remove(listener)
  }

  // endregion
}
