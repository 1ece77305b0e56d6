/*
 * Editor activity fixed to the VESDK product by a final getEditorType override.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.EditorProduct;

public class VideoEditorActivity extends EditorActivity {
    @Override
    final protected EditorProduct getEditorType() {
        return EditorProduct.VESDK;
    }
}
