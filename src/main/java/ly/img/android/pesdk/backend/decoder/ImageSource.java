package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

import ly.img.android.AppContextProvider;
import ly.img.android.pesdk.backend.decoder.vector.XmlDrawableDecoder;
import ly.img.android.pesdk.backend.model.constant.DrawableStateSet;
import ly.img.android.result.ImageSize;

/**
 * An image given as a Uri or as a drawable resource. Bitmap files decode through BitmapFactory,
 * XML drawable resources through {@link XmlDrawableDecoder}.
 */
public class ImageSource implements Parcelable, Serializable {

  /**
   * The themed context drawable resources are inflated with, see {@link #setTheme(int)}.
   */
  public static Context defaultThemeContext = AppContextProvider.getAppContext();

  private final Uri uri;
  private final int resourceId;
  private WeakReference<Context> context = null;

  private volatile VectorDecoder vectorDecoder = null;
  private volatile boolean infoDecoded = false;
  private ImageSize size = ImageSize.EMPTY;
  private ImageFileFormat imageFormat = ImageFileFormat.UNSUPPORTED;

  protected ImageSource(Uri uri, int resourceId) {
    this.uri = uri;
    this.resourceId = resourceId;
  }

  /**
   * @return the source of the Uri, or null for a null Uri.
   */
  public static ImageSource create(@Nullable Uri uri) {
    return uri == null ? null : new ImageSource(uri, 0);
  }

  public static ImageSource create(@DrawableRes int resourceId) {
    return new ImageSource(null, resourceId);
  }

  /**
   * Sets the theme drawable resources are inflated with.
   */
  public static void setTheme(@StyleRes int theme) {
    defaultThemeContext = new ContextThemeWrapper(AppContextProvider.getAppContext(), theme);
  }

  /**
   * Sets the context whose resources and content resolver are read; it is held weakly.
   */
  public void setContext(Context context) {
    this.context = new WeakReference<>(context);
  }

  private Context getContext() {
    Context context = this.context != null ? this.context.get() : null;
    return context != null ? context : defaultThemeContext;
  }

  private Resources getResources() {
    return getContext().getResources();
  }

  public boolean hasResourceId() {
    return resourceId != 0;
  }

  @DrawableRes
  public int getResourceId() {
    return resourceId;
  }

  /**
   * @return the decoder of an XML (or color) drawable resource, null for bitmap files.
   */
  @Nullable
  private VectorDecoder getVectorDecoder() {
    VectorDecoder decoder = vectorDecoder;
    if (decoder == null && resourceId != 0) {
      TypedValue value = new TypedValue();
      try {
        getResources().getValue(resourceId, value, true);
      } catch (Resources.NotFoundException e) {
        return null;
      }
      if (value.string == null || value.string.toString().endsWith(".xml")) {
        decoder = vectorDecoder = new XmlDrawableDecoder(getResources(), resourceId);
      }
    }
    return decoder;
  }

  private InputStream openStream() throws IOException {
    if (uri != null) {
      InputStream stream = getContext().getContentResolver().openInputStream(uri);
      if (stream == null) {
        throw new IOException("Can't open " + uri);
      }
      return stream;
    } else {
      return getResources().openRawResource(resourceId);
    }
  }

  @Nullable
  private Bitmap decodeStream(BitmapFactory.Options options) {
    try (InputStream stream = openStream()) {
      return BitmapFactory.decodeStream(stream, null, options);
    } catch (IOException | Resources.NotFoundException | SecurityException e) {
      Log.e("ImageSource", "Can't read " + this, e);
      return null;
    }
  }

  /**
   * Reads size and format once; a source that can't be read stays empty and unsupported.
   */
  private synchronized void decodeInfo() {
    if (infoDecoded) {
      return;
    }
    VectorDecoder decoder = getVectorDecoder();
    if (decoder != null) {
      imageFormat = ImageFileFormat.VECTOR;
      size = decoder.getSize();
    } else {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      decodeStream(options);
      imageFormat = ImageFileFormat.fromMimeType(options.outMimeType);
      if (imageFormat != ImageFileFormat.UNSUPPORTED) {
        size = new ImageSize(options.outWidth, options.outHeight);
      }
    }
    infoDecoded = true;
  }

  public ImageSize getSize() {
    decodeInfo();
    return size;
  }

  public ImageFileFormat getImageFormat() {
    decodeInfo();
    return imageFormat;
  }

  public boolean isSupportedImage() {
    return getImageFormat() != ImageFileFormat.UNSUPPORTED;
  }

  /**
   * @return false for an animated format.
   */
  public boolean isStaticImage() {
    return getImageFormat() != ImageFileFormat.GIF;
  }

  /**
   * @return the state sets a stateful drawable resource looks different in, otherwise null.
   */
  @Nullable
  public DrawableStateSet[] getStateList() {
    VectorDecoder decoder = getVectorDecoder();
    return decoder != null ? decoder.getStateList() : null;
  }

  /**
   * @return the drawable; a GIF becomes an animated drawable where the platform has one.
   */
  @Nullable
  public Drawable getDrawable() {
    VectorDecoder decoder = getVectorDecoder();
    if (decoder != null) {
      return decoder.getDrawable();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getImageFormat() == ImageFileFormat.GIF) {
      try {
        return ImageDecoder.decodeDrawable(uri != null
            ? ImageDecoder.createSource(getContext().getContentResolver(), uri)
            : ImageDecoder.createSource(getResources(), resourceId));
      } catch (IOException e) {
        Log.e("ImageSource", "Can't decode " + this, e);
      }
    }
    Bitmap bitmap = getBitmap();
    return bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
  }

  /**
   * @return the image at its own size, or null if it can't be decoded.
   */
  @Nullable
  public Bitmap getBitmap() {
    ImageSize size = getSize();
    return size.isEmpty() ? null : getBitmap(size.width, size.height, true, (DrawableStateSet) null);
  }

  /**
   * @param width the width of the bounds.
   * @param height the height of the bounds.
   * @param fitIntoBounds true to fit the image into the bounds, false to cover them; the aspect
   *                      ratio is kept.
   * @param state the state a stateful drawable is drawn in, or null.
   * @return the image, or null if it can't be decoded.
   */
  @Nullable
  public Bitmap getBitmap(int width, int height, boolean fitIntoBounds, @Nullable DrawableStateSet state) {
    VectorDecoder decoder = getVectorDecoder();
    if (decoder != null) {
      return decoder.getBitmap(width, height, fitIntoBounds, state);
    }
    ImageSize size = getSize();
    if (size.isEmpty() || width <= 0 || height <= 0) {
      return null;
    }
    float scaleX = (float) size.width / width;
    float scaleY = (float) size.height / height;
    float sample = fitIntoBounds ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
    int targetWidth = Math.max(1, Math.round(size.width / sample));
    int targetHeight = Math.max(1, Math.round(size.height / sample));

    // Decodes at the largest power-of-two sample that stays at or above the target size.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    while (size.width / (options.inSampleSize * 2) >= targetWidth && size.height / (options.inSampleSize * 2) >= targetHeight) {
      options.inSampleSize *= 2;
    }
    Bitmap bitmap = decodeStream(options);
    if (bitmap != null && (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight)) {
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
      if (scaled != bitmap) {
        bitmap.recycle();
      }
      bitmap = scaled;
    }
    return bitmap;
  }

  /**
   * Like {@link #getBitmap(int, int, boolean, DrawableStateSet)} for a view's drawable state. Only
   * stateful drawables depend on a state, and those are drawn per entry of {@link #getStateList()},
   * so the image is drawn in its default state.
   */
  @Nullable
  public Bitmap getBitmap(int width, int height, boolean fitIntoBounds, int[] state) {
    return getBitmap(width, height, fitIntoBounds, (DrawableStateSet) null);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ImageSource that = (ImageSource) o;
    return resourceId == that.resourceId && (uri != null ? uri.equals(that.uri) : that.uri == null);
  }

  @Override
  public int hashCode() {
    return 31 * (uri != null ? uri.hashCode() : 0) + resourceId;
  }

  @Override
  public String toString() {
    return "ImageSource{uri=" + uri + ", resourceId=" + resourceId + "}";
  }

  protected ImageSource(Parcel in) {
    uri = in.readParcelable(Uri.class.getClassLoader());
    resourceId = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(uri, flags);
    dest.writeInt(resourceId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
    @Override
    public ImageSource createFromParcel(Parcel in) {
      return new ImageSource(in);
    }

    @Override
    public ImageSource[] newArray(int size) {
      return new ImageSource[size];
    }
  };

  /**
   * Serialized as its Uri or resource id, e.g. as part of a filter in an asset list.
   */
  private Object writeReplace() {
    return new SerializedSource(uri != null ? uri.toString() : null, resourceId);
  }

  private static class SerializedSource implements Serializable {
    private final String uri;
    private final int resourceId;

    SerializedSource(String uri, int resourceId) {
      this.uri = uri;
      this.resourceId = resourceId;
    }

    private Object readResolve() {
      return new ImageSource(uri != null ? Uri.parse(uri) : null, resourceId);
    }
  }
}
