package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference

/**
 * A list that tells its [Callback]s, such as the adapter showing it, about every change.
 * Callbacks are held weakly, so a list kept in the settings does not keep a closed panel alive.
 */
open class ObservableList<T> : AbstractMutableList<T>() {

    /**
     * Told when the content of the list has changed.
     */
    interface Callback {
        fun onListChanged()
    }

    private val items = ArrayList<T>()
    private val callbacks = ArrayList<WeakReference<Callback>>()

    override val size: Int
        get() = items.size

    override fun get(index: Int): T = items[index]

    override fun add(index: Int, element: T) {
        items.add(index, element)
        notifyChanged()
    }

    override fun removeAt(index: Int): T = items.removeAt(index).also { notifyChanged() }

    override fun set(index: Int, element: T): T = items.set(index, element).also { notifyChanged() }

    override fun clear() {
        items.clear()
        notifyChanged()
    }

    fun addCallback(callback: Callback) {
        callbacks.add(WeakReference(callback))
    }

    fun removeCallback(callback: Callback) {
        callbacks.removeAll { it.get().let { registered -> registered == null || registered === callback } }
    }

    private fun notifyChanged() {
        callbacks.toList().forEach { it.get()?.onListChanged() }
    }
}
