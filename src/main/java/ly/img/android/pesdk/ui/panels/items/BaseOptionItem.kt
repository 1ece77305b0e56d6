package ly.img.android.pesdk.ui.panels.items

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An option of an option bar, told apart from the other options by its [id].
 *
 * @param id identifier of the option.
 */
abstract class BaseOptionItem : AbstractItem {

    val id: Int

    constructor(id: Int) : super() {
        this.id = id
    }

    constructor(id: Int, @StringRes nameRes: Int, icon: ImageSource) : super(nameRes = nameRes, icon = icon) {
        this.id = id
    }

    constructor(id: Int, name: String, icon: ImageSource) : super(name = name, icon = icon) {
        this.id = id
    }

    protected constructor(parcel: Parcel?) : super(parcel) {
        id = parcel?.readInt() ?: -1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(id)
    }
}
