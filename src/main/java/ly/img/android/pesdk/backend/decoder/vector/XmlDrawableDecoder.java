/*
 * Decodes XML drawables, from a resource id or a URI, into bitmaps, sizes and state lists for the
 * VectorDecoder contract. getDrawable inflates the drawable once and caches it. decodeAsBitmap,
 * decodeSize, getStateList and isStateful then work on that one shared instance under a fair
 * reentrant lock, because setState and setBounds change it. Resource drawables go through
 * compatGetDrawable: on older platforms it tries VectorDrawableCompat first, and when inflation
 * fails it uses reflection to register referenced drawables in the framework's preload cache
 * before retrying. After large renders, the compat drawable's internal bitmap cache is released
 * through reflection.
 */
package ly.img.android.pesdk.backend.decoder.vector;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.R;
import ly.img.android.AppContextProvider;
import ly.img.android.result.ImageSize;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.decoder.VectorDecoder;
import ly.img.android.pesdk.backend.model.constant.DrawableStateSet;
import ly.img.android.pesdk.utils.DebugLog;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@Keep
public class XmlDrawableDecoder extends VectorDecoder {
  /**
   * Screen density of the app, read once when the class loads and shared by all instances.
   */
  private static float  density                = AppContextProvider.getAppResources().getDisplayMetrics().density;
  /**
   * Pixel-count limit above which the compat bitmap cache is freed after drawing; at density 2 it
   * is ceil(128*128*4) = 65536 pixels, so a 300×300 render (90000) frees it.
   */
  private static int    maxCacheSize           = (int) Math.ceil(128 * 128 * density * density);
  /**
   * Reflection handles are looked up from the first VectorDrawableCompat seen and then reused by
   * every instance.
   */
  private static Field  stateField             = null;
  private static Field  bitmapCacheField       = null;
  /**
   * A fair lock grants waiting threads access in arrival order; it guards the cached drawable and
   * its mutable state and bounds.
   */
  private        Lock   lock                   = new ReentrantLock(true);
  /**
   * Lazily inflated by getDrawable and cleared by recycle.
   */
  private        Drawable drawable;
  /**
   * Cached result of getStateList; it stays null while the drawable is not stateful.
   */
  private        DrawableStateSet[] stateList = null;

  @Keep
  public XmlDrawableDecoder(Resources resources, int resId) {
    super(resources, resId);
  }

  @Keep
  public XmlDrawableDecoder(Resources resources, Uri uri) {
    super(resources, uri);
  }

  /**
   * Inflates a VectorDrawableCompat straight from resource XML with the given theme, returning
   * null when parsing fails or the root is not a vector.
   */
  protected static VectorDrawableCompat create(Resources res, int resId, Resources.Theme theme) {
    VectorDrawableCompat drawableCompat = null;
    XmlResourceParser parser = null;
    try {
      parser = res.getXml(resId);
      final AttributeSet attrs = Xml.asAttributeSet(parser);
      int type;
      // Skips prolog events until the root element, since createFromXmlInner expects the parser
      // positioned on a start tag.
      while ((type = parser.next()) != XmlPullParser.START_TAG &&
          type != XmlPullParser.END_DOCUMENT) {
        // Empty loop
      }
      if (type != XmlPullParser.START_TAG) {
        throw new XmlPullParserException("No start tag found");
      }
      drawableCompat = VectorDrawableCompat.createFromXmlInner(res, parser, attrs, theme);
    } catch (XmlPullParserException e) {
      drawableCompat = null;
    } catch (IOException e) {
      drawableCompat = null;
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("PESDK", "Loading of SVG's not supported, please provide a VectorDrawable");
    } finally {
      // The resource parser is closed on every path, including after a successful inflate.
      if (parser != null) parser.close();
    }
    return drawableCompat;
  }

  /**
   * Drops and recycles the compat drawable's cached bitmap so a large render does not keep its
   * pixel buffer alive; the next draw rebuilds it.
   */
  protected static void freeUpDrawableCache(Drawable drawable) {
    if (drawable instanceof VectorDrawableCompat) {
      try {
        if (stateField == null) {
          stateField = drawable.getClass().getDeclaredField("mVectorState");
          stateField.setAccessible(true);
        }
        Object state = stateField.get(drawable);
        if (state != null) {
          if (bitmapCacheField == null) {
            bitmapCacheField = state.getClass().getDeclaredField("mCachedBitmap");
            bitmapCacheField.setAccessible(true);
          }

          Bitmap bitmap = (Bitmap) bitmapCacheField.get(state);
          if (bitmap != null) {
            // The field is cleared before recycling so the drawable never draws from a recycled
            // bitmap.
            bitmapCacheField.set(state, null);
            bitmap.recycle();
          }
        }

      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassCastException e) {
        e.printStackTrace();
      }
    }
  }

  // Registers the drawable's constant state in the framework's preloaded drawable cache
  private void inflateDrawable(int drawableId) {
    TypedValue value = new TypedValue();
    getResources().getValue(drawableId, value, true);

    boolean isColorDrawable;
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
        value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      isColorDrawable = true;
    } else {
      isColorDrawable = false;
    }
    final long key;
    if (isColorDrawable) {
      // Color values are keyed by the color itself, matching the framework's color cache.
      key = value.data;
    } else {
      // File-based drawables combine the asset cookie (upper 32 bits) with the data word (lower 32
      // bits); cookie 2 and data 5 give key 0x200000005.
      key = ((long) value.assetCookie << 32) | value.data;
    }

    final Drawable drawable = compatGetDrawable(drawableId);
    final Drawable.ConstantState cs = drawable.getConstantState();

    try {
      Field field = Resources.class.getDeclaredField("sPreloadedDrawables");
      field.setAccessible(true);

      Object preloadedDrawables = field.get(null);
      // Depending on the platform, the cache is either one array per layout direction or a single
      // array, so both shapes are handled.
      if (preloadedDrawables instanceof LongSparseArray<?>[]) {
        LongSparseArray<Drawable.ConstantState>[] array = (LongSparseArray<Drawable.ConstantState>[]) preloadedDrawables;
        for (int i = 0; i < array.length; i++) {
          array[i].append(key, cs);
        }
      } else if (preloadedDrawables instanceof LongSparseArray<?>) {
        LongSparseArray<Drawable.ConstantState> array = (LongSparseArray<Drawable.ConstantState>) preloadedDrawables;
        array.append(key, cs);
      } else {
        throw new Exception("Unknown type of the field: " + (preloadedDrawables == null ? "null" : preloadedDrawables.getClass()));
      }
    } catch (Exception ex) {
      DebugLog.log("ImageSource", "Unable to intercept VectorDrawable...");
      ex.printStackTrace();
    }
  }

  /**
   * Walks a selector-style XML document and, for every item's drawable attribute, resolves the
   * referenced resource and pre-registers it through inflateDrawable. This lets the platform find
   * it when inflating the parent.
   */
  private void tryToFixVectorDrawableResourceLink(XmlResourceParser parser) {
    if (parser != null) {
      try {
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            if (parser.getName().equals("item")) {
              for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                if (name.equals("drawable")) {
                  String drawableValue = parser.getAttributeValue(i);
                  // Strips the leading '@', so "@drawable/icon" is looked up as "drawable/icon" in
                  // the app package; the raw value is tried only when that lookup returns 0.
                  int referenceId = AppContextProvider.getAppResources().getIdentifier(drawableValue.substring(1), null, AppContextProvider.getAppContext().getPackageName());
                  if (referenceId == 0) {
                    referenceId = AppContextProvider.getAppResources().getIdentifier(drawableValue, null, AppContextProvider.getAppContext().getPackageName());
                  }
                  if (referenceId != 0) inflateDrawable(referenceId);
                }
              }
            }
          }
          eventType = parser.next();
        }
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Closes the parser passed in by the caller, so each call needs a fresh parser.
        parser.close();
      }
    }
  }

  /**
   * Above Lollipop, the platform loader is used directly. At or below Lollipop,
   * VectorDrawableCompat is tried first. On exactly Lollipop, a failed compat inflate first
   * pre-registers referenced drawables. Any exception leads to the same pre-registration and a
   * retry; a missing resource yields the SDK's broken-file placeholder.
   */
  protected Drawable compatGetDrawable(int id) {
    Drawable drawable;
    try {
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt > Build.VERSION_CODES.LOLLIPOP) {
        drawable = null;
      } else {
        drawable = create(getResources(), id,
            ImageSource.defaultThemeContext.getTheme());
      }
      if (drawable == null) {
        if (sdkInt == Build.VERSION_CODES.LOLLIPOP) {
          tryToFixVectorDrawableResourceLink(getResources().getXml(id));
        }
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, id);
      }
    } catch (Exception inflateException) {
      try {
        tryToFixVectorDrawableResourceLink(getResources().getXml(id));
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, id);
      } catch (Resources.NotFoundException e) {
        e.printStackTrace();
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, R.drawable.imgly_broken_or_missing_file);
      }
    }
    return drawable;
  }

  @Override
  protected Bitmap decodeAsBitmap(int width, int height, RectF drawBounds, DrawableStateSet stateSet) {
    Drawable drawable = getDrawable();
    Bitmap result;
    if (drawable != null) {
      Canvas canvas;
      if (drawBounds != null) {
        int w = (int) Math.ceil(drawBounds.width());
        int h = (int) Math.ceil(drawBounds.height());
        result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        canvas.translate(-drawBounds.left, -drawBounds.top);
      } else {
        result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
      }
      lock.lock();
      if (stateSet != null) {
        try {
          // A malformed state list can throw here; the error is logged and drawing continues with
          // the previous state.
          drawable.setState(stateSet.state);
        } catch (NullPointerException e) {
          Log.e("PESDK", "Vector drawable xml is not well formed", e);
        }
      }
      drawable.setBounds(0, 0, width, height);
      drawable.setFilterBitmap(true);
      drawable.draw(canvas);
      if (width * height > maxCacheSize) {
        freeUpDrawableCache(drawable);
      }
      lock.unlock();
      // Detaches the canvas from the bitmap it drew into before returning the bitmap.
      canvas.setBitmap(null);
    } else result = null;
    return result;
  }

  @NotNull
  @Override
  protected ImageSize decodeSize() {
    lock.lock();
    try {
      Drawable drawable = getDrawable();
      if (drawable == null) {
        return ImageSize.EMPTY;
      } else {
        // Selects the enabled state first, because a stateful drawable reports the intrinsic size
        // of its current state.
        drawable.setState(new int[]{android.R.attr.state_enabled});
        return new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      }
    } finally {
      lock.unlock();
    }
  }


  @Override
  public Drawable getDrawable() {
    // The cached instance is returned unless it is still null, in which case it is inflated once
    // under the lock.
    Drawable drawable = this.drawable;
    lock.lock();
    try {
      if (drawable == null) {
        switch (sourceType) {
          case RESOURCE:
            drawable = compatGetDrawable(resourceId);
            break;
          case URI:
            try {
              XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
              factory.setNamespaceAware(true);
              XmlPullParser parser = factory.newPullParser();
              // A URI source is parsed with a namespace-aware pull parser and inflated by the
              // platform's generic XML drawable factory; the stream is closed even when inflation
              // fails.
              InputStream is = getInputStream();
              try {
                parser.setInput(is, null);
                int type;
                while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                  // Empty loop
                }
                drawable = Drawable.createFromXmlInner(getResources(), parser, Xml.asAttributeSet(parser));
              } finally {
                is.close();
              }
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (XmlPullParserException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
        }
        if (drawable == null) {
          // On any failure, or for any other source type, an empty transparent drawable is cached
          // so later calls get a drawable that draws nothing.
          drawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {

            }

            @Override
            public void setAlpha(int i) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
              return PixelFormat.TRANSPARENT;
            }
          };
        }
        this.drawable = drawable;
      }
    } finally {
      lock.unlock();
    }
    return drawable;
  }

  @Override
  public DrawableStateSet[] getStateList() {
    DrawableStateSet[] stateList = this.stateList;
    if (stateList == null) {
      lock.lock();
      try {
        stateList = this.stateList;
        if (stateList == null) {
          Drawable drawable = getDrawable();
          // Computes the distinct state sets this drawable reacts to, restoring its original state
          // afterwards; non-stateful drawables return null and are rechecked on every call.
          if (drawable != null && drawable.isStateful()) {
            if (drawable instanceof StateListDrawable) {
              ((StateListDrawable) drawable).selectDrawable(0);
            }
            int[] currentState = drawable.getState();
            DrawableStateSet[] stateListToCheck = DrawableStateSet.values();
            ArrayList<DrawableStateSet> output = new ArrayList<>();
            HashSet<DrawableStateSet> resultSet = new HashSet<>();
            output.add(DrawableStateSet.EMPTY_STATE_SET);

            for (DrawableStateSet aStateListToCheck : stateListToCheck) {
              drawable.setState(DrawableStateSet.EMPTY_STATE_SET.state);
              // setState returns true only when the drawable's appearance changes, so only state
              // sets the drawable responds to relative to the empty state are kept.
              if (drawable.setState(aStateListToCheck.state)) {
                output.add(aStateListToCheck);
              }
            }
            for (int i = 0; i < output.size(); i++) {
              DrawableStateSet stateSet = output.get(i);
              DrawableStateSet longestMatch = stateSet;
              // Collapses equivalent sets: when switching from set i to a later, longer set s
              // changes nothing, s replaces i. So if EMPTY→A changes nothing, A stands in for
              // EMPTY. The HashSet removes duplicates.
              for (int s = i + 1; s < output.size(); s++) {
                drawable.setState(stateSet.state);
                if (!drawable.setState(output.get(s).state)
                    && longestMatch.state.length < output.get(s).state.length) {
                  longestMatch = output.get(s);
                }
              }
              resultSet.add(longestMatch);
            }
            stateList = resultSet.toArray(new DrawableStateSet[0]);
            // The longest sets come first and the empty set last, since a StateListDrawable shows
            // the first set that matches.
            Arrays.sort(stateList, (a, b) -> b.state.length - a.state.length);
            this.stateList = stateList;
            drawable.setState(currentState);
          }
        }
      } finally {
        lock.unlock();
      }
    }
    return stateList;
  }

  @Override
  public boolean isStateful() {
    lock.lock();
    try {
      Drawable drawable = getDrawable();
      // Loading happens under the same lock; it is reentrant, so the nested lock in getDrawable
      // does not block.
      return drawable != null && drawable.isStateful();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void recycle() {
    lock.lock();
    try {
      // Only the drawable is dropped; the cached state list is kept, and the next getDrawable
      // inflates a new drawable.
      drawable = null;
    } finally {
      lock.unlock();
    }
  }

}
