package app.platform;

import values.ValueList;

import media.TimeSource;

import device.ContextHolder;

import android.content.Context;

import java.util.HashMap;

import storage.ContextStore;

public final class ServiceFactory implements inject.Factory {
    public final int kind;
    public final Context context;

    public ServiceFactory(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public Object get() {
        // Kinds 1 to 3 build a new object on every call. Any other kind returns the single shared
        // meter.
        switch (this.kind) {
            case 1:
                Context context = this.context;
                return new ContextHolder(context);
            case 2:
                new setup.Defaults();
                new config.ConfigValue(17);
                this.context.getApplicationContext();
                core.Component component = new core.Component(17);
                HashMap map = new HashMap();
                HashMap map2 = new HashMap();
                map.clear();
                map2.clear();
                return component;
            case 3:
                Context context2 = this.context;
                return new ContextStore(context2);
            default:
                Context url = this.context;
                ValueList token = meter.SharedMeter.defaults;
                // The shared instance is created once, on first request.
                synchronized (meter.SharedMeter.class) {
                    // The check runs inside the lock, so two threads making the first request
                    // cannot both build an instance.
                    if (meter.SharedMeter.instance == null) {
                        // Only the first caller's context is used. Contexts held by later
                        // factories are ignored.
                        builder.MeterBuilder request = new builder.MeterBuilder(url);
                        HashMap handler = (HashMap) request.valueMap;
                        TimeSource context3 = (TimeSource) request.timeSource;
                        boolean client = request.enabled;
                        meter.SharedMeter.instance = new meter.SharedMeter((Context) request.context, handler, request.weight, context3, client);
                    }
                    return meter.SharedMeter.instance;
                }
        }
    }
}
