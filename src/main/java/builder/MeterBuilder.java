package builder;

import android.content.Context;

import java.util.HashMap;

import media.TimeSource;

/** What a shared meter is built from, in plain defaults. */
public final class MeterBuilder {
    public final Context context;
    public final HashMap valueMap = new HashMap();
    public final double weight = 1.0;
    public final TimeSource timeSource = new TimeSource();
    public final boolean enabled = true;

    public MeterBuilder(Context context) {
        this.context = context;
    }
}
