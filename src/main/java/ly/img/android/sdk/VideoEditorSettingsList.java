package ly.img.android.sdk;

import ly.img.android.EditorProduct;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The settings list of the video editor.
 */
public class VideoEditorSettingsList extends StateHandler {
    public VideoEditorSettingsList() {
        super(EditorProduct.VESDK);
    }
}
