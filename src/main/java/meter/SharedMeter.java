/*
 * Holds a context, value map, weight, time source and enabled flag, all fixed at construction. The
 * static instance is the one meter that, per LibraryPartsTest, ServiceFactory kind 0 creates and
 * that later requests return, even a kind 9 request with another context.
 */
package meter;

import android.content.Context;

import java.util.HashMap;

import media.TimeSource;
import values.ValueList;

/** The one meter that ServiceFactory's default kind hands out. */
public final class SharedMeter {
    public static final ValueList defaults = new ValueList();
    /**
     * Tests set this to null to force a new meter.
     */
    public static SharedMeter instance;

    public final Context context;
    public final HashMap valueMap;
    public final double weight;
    public final TimeSource timeSource;
    public final boolean enabled;

    public SharedMeter(Context context, HashMap valueMap, double weight, TimeSource timeSource, boolean enabled) {
        this.context = context;
        this.valueMap = valueMap;
        this.weight = weight;
        this.timeSource = timeSource;
        this.enabled = enabled;
    }
}
