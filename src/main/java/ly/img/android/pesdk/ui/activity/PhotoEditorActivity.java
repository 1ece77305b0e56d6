/*
 * Editor activity fixed to the PESDK product by a final getEditorType override.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.EditorProduct;

public class PhotoEditorActivity extends EditorActivity {
    @Override
    final protected EditorProduct getEditorType() {
        return EditorProduct.PESDK;
    }
}
