package ly.img.android.pesdk.ui;

import ly.img.android.R;
import ly.img.android.pesdk.backend.model.state.manager.SettingsContainer;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

/** Set the SDK theme to the default theme. */
public class ThemeInitializer {
    /**
     * Set the SDK theme to the default theme.
     * @param container `SettingsContainer`
     */
    public ThemeInitializer(SettingsContainer container) {
        // Setting this theme is the constructor's only effect. The instance itself is never kept.
        container.getState(UiConfigTheme.class).setTheme(R.style.PESDKMobileUIDefaultTheme);
    }

}
