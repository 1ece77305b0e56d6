package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An item of a panel list, told apart from the others by its string [id].
 *
 * @param id identifier of the item.
 * @param name string resource of the name.
 * @param icon the icon.
 */
abstract class PanelItem : AbstractItem {

    val id: String?

    constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(nameRes = name, icon = icon) {
        this.id = id
    }

    constructor(id: String?, name: String?, icon: ImageSource?) : super(name = name, icon = icon) {
        this.id = id
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        id = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(id)
    }
}
