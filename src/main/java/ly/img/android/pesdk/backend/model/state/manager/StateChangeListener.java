package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Notified after a {@link StateModel} dispatched an event.
 */
public interface StateChangeListener {
    void onStateChanged(String event);
}
