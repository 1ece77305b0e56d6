package ly.img.android.pesdk.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler
import ly.img.android.pesdk.ui.panels.items.AbstractItem
import ly.img.android.pesdk.utils.ObservableList

/**
 * Shows a list of [AbstractItem]s as the children of a [ViewGroup]. Each item view is inflated from
 * [AbstractItem.getLayoutId] and bound by a holder of [AbstractItem.getViewHolderClass].
 * An [ObservableList] given as data is followed on every change; it holds the adapter weakly, so
 * the owner of the adapter must keep it.
 */
open class ItemAdapter<T : AbstractItem> : ObservableList.Callback {

    /**
     * Told when an item view was clicked.
     */
    interface OnItemClickListener<T> {
        fun onItemClick(entity: T)
    }

    private var container: ViewGroup? = null
    private var data: List<T> = emptyList()
    private val holders = ArrayList<ViewHolder<T, *>>()
    private var onItemClickListener: OnItemClickListener<T>? = null

    /**
     * The selected item, or null. Setting it updates the selected state of every item view.
     */
    var selection: T? = null
        set(item) {
            field = item
            holders.forEach { it.setSelectedState(it.data == item) }
        }

    /**
     * Shows the items in [container], replacing its children.
     */
    fun attachTo(container: ViewGroup) {
        this.container = container
        refresh()
    }

    fun setData(data: List<T>) {
        (this.data as? ObservableList<*>)?.removeCallback(this)
        this.data = data
        (data as? ObservableList<*>)?.addCallback(this)
        refresh()
    }

    fun setOnItemClickListener(listener: OnItemClickListener<T>?) {
        onItemClickListener = listener
    }

    override fun onListChanged() = refresh()

    /**
     * Inflates and binds a view for every item.
     */
    @Suppress("UNCHECKED_CAST")
    fun refresh() {
        val container = container ?: return
        container.removeAllViews()
        holders.clear()
        val inflater = LayoutInflater.from(container.context)
        data.forEach { item ->
            val view = inflater.inflate(item.getLayoutId(), container, false)
            val holder = item.getViewHolderClass().getConstructor(View::class.java).newInstance(view) as ViewHolder<T, *>
            holder.adapter = this
            // Added first, so the holder can see the list it sits in.
            container.addView(view)
            holders.add(holder)
            holder.bind(item)
        }
    }

    private fun dispatchSelection(item: T) {
        if (item.getIsSelectable()) selection = item
    }

    private fun dispatchOnItemClick(item: T) {
        onItemClickListener?.onItemClick(item)
    }

    /**
     * Binds the data of one item to its view.
     *
     * @param D the item type.
     * @param U the type of partial updates, [Nothing] for holders that take none.
     */
    abstract class ViewHolder<D, U>(@JvmField val itemView: View) {

        internal var adapter: ItemAdapter<*>? = null

        /**
         * The state handler of the editor the item view is shown in.
         */
        val stateHandler: EditorStateHandler by lazy { EditorStateHandler.findInViewContext(itemView.context) }

        /**
         * The item bound last.
         */
        var data: D? = null
            private set

        internal fun bind(data: D) {
            this.data = data
            bindData(data)
            setSelectedState(data == adapter?.selection)
        }

        abstract fun bindData(data: D)

        open fun setSelectedState(isSelected: Boolean) {}

        /**
         * Makes the bound item the selected one, if it is selectable.
         */
        @Suppress("UNCHECKED_CAST")
        fun dispatchSelection() {
            val item = data ?: return
            (adapter as ItemAdapter<AbstractItem>?)?.dispatchSelection(item as AbstractItem)
        }

        /**
         * Tells the adapter's click listener about the bound item.
         */
        @Suppress("UNCHECKED_CAST")
        fun dispatchOnItemClick() {
            val item = data ?: return
            (adapter as ItemAdapter<AbstractItem>?)?.dispatchOnItemClick(item as AbstractItem)
        }
    }
}
