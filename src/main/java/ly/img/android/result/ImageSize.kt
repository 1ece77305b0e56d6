package ly.img.android.result

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * This class holds information about the width and height of a image.
 */
class ImageSize : Parcelable {

  /**
   * The real width of the image. Not depending on the rotation.
   */
  @JvmField
  val realWidth: Int
  /**
   * The real height of the image. Not depending on the rotation.
   */
  @JvmField
  var realHeight: Int

  /**
   * The image width depending on the [rotation].
   */
  @JvmField
  val width: Int

  /**
   * The image height depending on the [rotation].
   */
  @JvmField
  val height: Int

  /**
   * Rotation in degree
   * 0 means no rotation.
   */
  val rotation: Int

  /**
   * Bitmap Config
   */
  @JvmField
  val config: Bitmap.Config

  /**
   * Calculated aspect ratio.
   */
  val aspectRatio: Float
    get() = if (isEmpty()) 1f else width.toFloat() / height

  /**
   * Creates a new immutable ImageSize instance.
   */
  constructor(width: Int,
              height: Int,
              rotation: Int)
      : this(width, height, Bitmap.Config.ARGB_8888, rotation)

  /**
   * Creates a new immutable ImageSize instance.
   */
  @JvmOverloads
  constructor(width: Int,
              height: Int,
              config: Bitmap.Config = Bitmap.Config.ARGB_8888,
              rotation: Int = 0) : this(
      width,
      height,
      config,
      rotation,
      if (rotation % 180 == 90) height else width,
      if (rotation % 180 == 90) width else height
  )

  /**
   * Creates a new immutable ImageSize instance.
   */
  constructor(size: IntArray,
              rotation: Int) : this(size, Bitmap.Config.ARGB_8888, rotation)

  /**
   * Creates a new immutable ImageSize instance.
   */
  @JvmOverloads
  constructor(size: IntArray,
              config: Bitmap.Config = Bitmap.Config.ARGB_8888,
              rotation: Int = 0) : this(size[0], size[1], config, rotation)


  /** Creates an ImageSize with already rotated dimensions. */
  private constructor(
      realWidth: Int,
      realHeight: Int,
      config: Bitmap.Config,
      rotation: Int,
      width: Int,
      height: Int) {
    // Width and height arrive already swapped for rotation; for example, 400x300 at rotation 90 or
    // 270 gives width 300 and height 400, while realWidth and realHeight keep 400 and 300.
    this.realWidth = realWidth
    this.realHeight = realHeight
    this.width = width
    this.height = height
    this.rotation = rotation
    this.config = config
  }

  /**
   * Constructor for parcelables
   */
  protected constructor(parcel: Parcel) : this(
      realWidth = parcel.readInt(),
      realHeight = parcel.readInt(),
      width = parcel.readInt(),
      height = parcel.readInt(),
      rotation = parcel.readInt(),
      config = parcel.readSerializable() as Bitmap.Config
  )

  /**
   * Holds no file descriptors.
   */
  override fun describeContents() = 0

  /**
   * Write order must match the parcel constructor: realWidth, realHeight, width, height, rotation,
   * config, since its named arguments are read in that order.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(realWidth)
    dest.writeInt(realHeight)
    dest.writeInt(width)
    dest.writeInt(height)
    dest.writeInt(rotation)
    dest.writeSerializable(config)
  }

  /**
   * Returns true if the [width] or [height] is 0 or less.
   */
  fun isEmpty(): Boolean = width <= 0 || height <= 0

  /**
   * Only the rotated width and height and the config are compared, so 400x300 at rotation 0 equals
   * 300x400 at rotation 90.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    val imageSize = other as ImageSize?

    return width == imageSize!!.width
        && height == imageSize.height
        && config == imageSize.config
  }

  /**
   * Uses the same three fields as equals; change both together.
   */
  override fun hashCode(): Int {
    var result = width
    result = 31 * result + height
    result = 31 * result + config.hashCode()
    return result
  }

  override fun toString(): String {
    return "ImageSize(width=$width, height=$height, realWidth=$realWidth, realHeight=$realHeight, rotation=$rotation, config=$config)"
  }

  /**
   * Named CREATOR so it is the static field Parcelable looks for.
   */
  companion object CREATOR : Parcelable.Creator<ImageSize> {

    override fun createFromParcel(parcel: Parcel) = ImageSize(parcel)

    override fun newArray(size: Int): Array<ImageSize?> = arrayOfNulls(size)

    /**
     * Represents an empty [ImageSize] instance with all values set to 0.
     */
    @JvmField
    val EMPTY = ImageSize(0, 0, 0)
  }
}
