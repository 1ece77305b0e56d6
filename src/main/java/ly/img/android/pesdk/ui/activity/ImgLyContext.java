/*
 * Contract for contexts that supply editor state and asset configuration, plus inflaters and
 * themed contexts, either the default ones or ones for a given theme ID.
 */
package ly.img.android.pesdk.ui.activity;

import android.view.LayoutInflater;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.EditorStateHandler;

public interface ImgLyContext {
    AssetConfig getAssetConfig();

    LayoutInflater getInflater();

    ImgLyActivity.ThemedContext getThemedContext(int themeID);

    LayoutInflater getInflater(int themeID);

    EditorStateHandler getStateHandler();
}
