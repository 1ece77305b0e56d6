/*
 * Base activity that lazily creates the editor state handler, keeps theme-aware inflaters and
 * contexts, and ties the preview and GL renderer to the activity lifecycle. onCreate installs an
 * HTTP response cache, builds the default inflater and themed context, and reads broadcast
 * settings from the launch intent; setTheme later replaces those objects. The state handler is
 * built on first use under a fair lock, from the intent's settings list and the product returned
 * by getEditorType. Resume, pause, stop and destroy resume, pause or release the preview found in
 * the view tree, and acquire or release the GL renderer; activity results are routed to callbacks
 * keyed by request code.
 */
package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.AppContextProvider;
import ly.img.android.EditorProduct;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.jetbrains.annotations.NotNull;

public class ImgLyActivity extends Activity implements ImgLyContext {

    /**
     * Size in megabytes, read when installHttpCache runs: 12 gives 12 * 1024 * 1024 = 12,582,912
     * bytes. A change affects only caches installed afterwards.
     */
    public static int httpCacheSizeMb = 12;
    /**
     * onActivityResult removes an entry as it uses it, so each registered callback runs at most
     * once.
     */
    private HashMap<Integer, ActivityResultCallback> activityResultCallbacks = new HashMap<>();


    private LayoutInflater inflater;
    private EditorPreview editorPreview;

    /**
     * Parsed from the launch intent once by getSettings and then reused.
     */
    private EditorBuilder settings = null;


    /**
     * Null until the first getStateHandler or initStateHandler call creates it.
     */
    private EditorStateHandler stateHandler = null;

    protected String broadcastName = null;
    protected String broadcastPermission = null;

    /**
     * Fair lock around the null check and creation in initStateHandler, so two concurrent callers
     * cannot both build a handler.
     */
    private Lock stateLock = new ReentrantLock(true);
    /**
     * Context returned for theme ID 0; replaced whenever setTheme runs.
     */
    private ThemedContext defaultContext;

    /**
     * These static helpers require the context to be an ImgLyContext, such as this activity or its
     * ThemedContext, and throw IllegalArgumentException otherwise.
     */
    public static LayoutInflater inflaterFor(Context context, int themeID) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getInflater(themeID);
        }
        throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }

    public static LayoutInflater inflaterOf(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getInflater();
        }
        throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }

    public static ThemedContext themedContextOf(Context context) {
        if (context instanceof ImgLyContext) {
            // Theme ID 0 selects the activity's cached default context rather than a new wrapper.
            return ((ImgLyContext) context).getThemedContext(0);
        }
        throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }

    @Override
    public AssetConfig getAssetConfig() {
        return getStateHandler().getState(AssetConfig.class);
    }

    @Override
    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public ThemedContext getThemedContext(int themeID) {
        // Theme ID 0 returns the cached default context. Any other ID builds a new ThemedContext
        // on every call.
        if (themeID == 0) {
            return defaultContext;
        }
        return new ThemedContext(this, themeID);
    }

    @Override
    public LayoutInflater getInflater(int themeID) {
        if (themeID == 0) {
            return inflater;
        }
        return LayoutInflater.from(new ThemedContext(this, themeID));
    }

    /**
     * Depth-first search that returns the first EditorPreview in child order, or null when none
     * exists. A match deep in an earlier child's subtree wins over a later sibling.
     */
    public EditorPreview findEditorPreview(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof EditorPreview) {
                return (EditorPreview) view;
            } else if (view instanceof ViewGroup) {
                EditorPreview editorPreview = findEditorPreview((ViewGroup) view);
                if (editorPreview != null) {
                    return editorPreview;
                }
            }
        }
        return null;
    }

    /**
     * Still returns the launch intent; getSettings bypasses this override by calling
     * super.getIntent() directly.
     */
    @Deprecated
    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    public EditorStateHandler getStateHandler() {
        // initStateHandler rechecks under the lock, so a caller that loses a race reuses the
        // handler already built.
        if (stateHandler == null) {
            initStateHandler();
        }
        return stateHandler;
    }

    public EditorPreview getEditorPreview() {
        // Null is not cached, so while no preview exists the whole tree is searched again on each
        // call.
        if (editorPreview == null) {
            editorPreview = findEditorPreview((ViewGroup) getWindow().getDecorView().getRootView());
        }
        return editorPreview;
    }

    public EditorBuilder getSettings() {
        if (settings != null) {
            return settings;
        }
        return settings = EditorBuilder.fromIntent(super.getIntent());
    }

    /**
     * Null here, which makes initStateHandler use the EditorStateHandler constructor without a
     * product.
     */
    protected EditorProduct getEditorType() {
        return null;
    }

    protected void installHttpCache() {
        try {
            File httpCacheDir;

            // The external cache directory is preferred; when it is null or missing, the internal
            // cache directory is used. Either way the cache goes in an "http" subdirectory.
            httpCacheDir = AppContextProvider.getAppContext().getExternalCacheDir();

            if (httpCacheDir == null || !httpCacheDir.exists()) {
                httpCacheDir = AppContextProvider.getAppContext().getCacheDir();
            }

            HttpResponseCache.install(new File(httpCacheDir, "http"), httpCacheSizeMb * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for the call that actually created the handler, and false once one exists.
     * getSettings is called inside the lock, so the intent is parsed here if nothing read it
     * earlier.
     */
    public boolean initStateHandler() {
        boolean isInitialize = false;
        stateLock.lock();
        if (stateHandler == null) {
            EditorProduct productTyp = getEditorType();
            StateHandler settingsList = getSettings().getSettingsList();
            if (productTyp == null) {
                stateHandler = new EditorStateHandler(this, settingsList);
            } else {
                stateHandler = new EditorStateHandler(this, productTyp, settingsList);
            }
            isInitialize = true;
        }
        stateLock.unlock();
        return isInitialize;
    }

    protected void flushHttpCache() {

        // Flushes the installed cache, if there is one, so its buffered data is written out;
        // onDestroy calls this only when finishing.
        HttpResponseCache installedHttpCache = HttpResponseCache.getInstalled();
        if (installedHttpCache != null) {
            installedHttpCache.flush();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Using remove rather than get makes a request code's callback fire once. A code with no
        // callback only logs an error.
        ActivityResultCallback callback = activityResultCallbacks.remove(requestCode);
        if (callback != null) {
            callback.handleResult(resultCode, data);
        } else {
            Log.e("IMGLY", "OnActivityResult callback is null");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        installHttpCache();

        // The inflater and default context built here use the activity's current theme; setTheme
        // replaces both.
        inflater = LayoutInflater.from(this);
        new AsyncLayoutInflater(this);
        defaultContext = new ThemedContext(this, 0);
        broadcastName = getSettings().getBroadcastName();
        broadcastPermission = getSettings().getBroadcastPermission();
    }

    @Override
    protected void onDestroy() {
        final boolean isFinishing = isFinishing();
        // Preview release, cache flush and GL release run only when the activity is finishing, not
        // when it is destroyed and recreated, for example on a configuration change.
        if (isFinishing) {
            EditorPreview editorPreview = getEditorPreview();
            if (editorPreview != null) {
                editorPreview.releasePreview();
            }
            flushHttpCache();
            ThreadUtils.saveReleaseGlRender();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EditorPreview editorPreview = getEditorPreview();
        if (editorPreview != null) {
            editorPreview.pausePreview();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NotNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditorPreview editorPreview = getEditorPreview();
        if (editorPreview != null) {
            editorPreview.resumePreview();
        }
        // The GL renderer is acquired on every resume; onStop and a finishing onDestroy both call
        // saveReleaseGlRender.
        ThreadUtils.acquireGlRender();
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ThreadUtils.saveReleaseGlRender();
    }

    @Override
    public void setTheme(int id) {
        super.setTheme(id);
        // Rebuilds the inflater and default context for the new theme, so only views inflated
        // afterwards pick it up. ImageSource also receives the theme ID.
        inflater = LayoutInflater.from(new ThemedContext(this, id));
        new AsyncLayoutInflater(new ThemedContext(this, id));
        defaultContext = new ThemedContext(this, id);
        ImageSource.setTheme(id);
    }

    public interface ActivityResultCallback {
        void handleResult(int resultCode, Intent data);
    }

    /**
     * Theme wrapper that is also an ImgLyContext. Each of its methods delegates to the enclosing
     * activity, so code given this context reaches the same state handler and asset config.
     */
    public class ThemedContext extends ContextThemeWrapper implements ImgLyContext {

        public ThemedContext(Context base, int themeresid) {
            super(base, themeresid);
        }

        @Override
        public AssetConfig getAssetConfig() {
            return ImgLyActivity.this.getAssetConfig();
        }

        @Override
        public LayoutInflater getInflater() {
            // Returns the activity's current default inflater, not one built for this wrapper's
            // own theme.
            return ImgLyActivity.this.inflater;
        }

        @Override
        public ThemedContext getThemedContext(int themeID) {
            return ImgLyActivity.this.getThemedContext(themeID);
        }

        @Override
        public LayoutInflater getInflater(int themeID) {
            return ImgLyActivity.this.getInflater(themeID);
        }

        @Override
        public EditorStateHandler getStateHandler() {
            return ImgLyActivity.this.getStateHandler();
        }
    }
}
