package ly.img.android.pesdk.ui.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each subscriber class to the StateManager class that passes it its events.
 */
public class EventClassMapping {
    public static final Map<Class<?>, Class<?>> C_EVENTS = new HashMap<>();
}
