/*
 * Builds the object a factory is asked for, with kind choosing it: a ContextHolder or ContextStore
 * over the context, a core.Component, or, for any other kind, the one shared meter.SharedMeter
 * made from a MeterBuilder.
 */
package app.platform;

import builder.MeterBuilder;

import device.ContextHolder;

import android.content.Context;

import storage.ContextStore;

public final class ServiceFactory implements inject.Factory {
    public final int kind;
    public final Context context;

    public ServiceFactory(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 1:
                // Kinds 1, 2 and 3 return a new object on every call, unlike the default kind.
                return new ContextHolder(this.context);
            case 2:
                new setup.Defaults();
                new config.ConfigValue(17);
                this.context.getApplicationContext();
                return new core.Component(17);
            case 3:
                return new ContextStore(this.context);
            default:
                // The shared instance is created once, on first request.
                synchronized (meter.SharedMeter.class) {
                    if (meter.SharedMeter.instance == null) {
                        MeterBuilder meterBuilder = new MeterBuilder(this.context);
                        meter.SharedMeter.instance = new meter.SharedMeter(meterBuilder.context, meterBuilder.valueMap,
                                meterBuilder.weight, meterBuilder.timeSource, meterBuilder.enabled);
                    }
                    return meter.SharedMeter.instance;
                }
        }
    }
}
