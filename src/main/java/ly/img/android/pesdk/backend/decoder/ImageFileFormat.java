package ly.img.android.pesdk.backend.decoder;

/**
 * The file format of an {@link ImageSource}.
 */
public enum ImageFileFormat {
  JPEG, PNG, GIF, WEBP,
  /** An Android drawable resource drawn through a {@link VectorDecoder}. */
  VECTOR,
  /** Nothing that can be decoded. */
  UNSUPPORTED;

  /**
   * @param mimeType the mime type BitmapFactory reports, or null.
   */
  public static ImageFileFormat fromMimeType(String mimeType) {
    if (mimeType == null) {
      return UNSUPPORTED;
    }
    switch (mimeType) {
      case "image/jpeg":
        return JPEG;
      case "image/png":
        return PNG;
      case "image/gif":
        return GIF;
      case "image/webp":
        return WEBP;
      default:
        return UNSUPPORTED;
    }
  }
}
