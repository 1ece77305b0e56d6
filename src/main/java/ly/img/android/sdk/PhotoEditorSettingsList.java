package ly.img.android.sdk;

import ly.img.android.EditorProduct;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The settings list of the photo editor.
 */
public class PhotoEditorSettingsList extends StateHandler {
    public PhotoEditorSettingsList() {
        super(EditorProduct.PESDK);
    }
}
