/*
 * Tracks whether a GL operation needs recomputing: flagAsDirty sets the dirty flags and tells an
 * optional listener, and onRelease drops that listener.
 */
package ly.img.android.pesdk.backend.operator.preview;

import ly.img.android.gl.quad.GlResource;

/**
 * A lazy operation
 */

public abstract class GlOperation extends GlResource {
    /**
     * Both flags start true, so a new operation counts as dirty before any call to flagAsDirty.
     */
    private volatile boolean dirty = true;
    private volatile boolean pendingDirty = true;
    private DirtyListener dirtyListener;

    protected GlOperation() {
    }

    public void flagAsDirty() {
        // Keep a pending dirty flag if the operation was already dirty
        pendingDirty |= dirty;
        dirty = true;

        // If listener attached notify them
        DirtyListener dirtyListener = this.dirtyListener;
        // Uses the local copy so that an onRelease between the check and the call cannot null the
        // listener under it.
        if (dirtyListener != null) {
            dirtyListener.onDirty(this);
        }
    }

    public void setDirtyListener(DirtyListener dirtyListener) {
        this.dirtyListener = dirtyListener;
    }

    public interface DirtyListener {
        void onDirty(GlOperation changed);
    }

    @Override
    public void onRelease() {
        dirtyListener = null;
    }

    @Override
    public String toString() {
        return "GlOperation{" + "id=" + this.getClass().getName() + '}';
    }
}
