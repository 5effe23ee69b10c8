/*
 * Carries an unplugged value to a PowerMonitor: run casts the receiver's target to PowerMonitor
 * and writes the value there, so the task fits only receivers whose target is a PowerMonitor.
 */
package runners;

import app.platform.EventReceiver;
import device.PowerMonitor;

/** Sets the unplugged flag of the receiver's PowerMonitor. */
public final class FlagTask implements Runnable {
    public final EventReceiver receiver;
    public final boolean unplugged;
    public final int kind;

    public FlagTask(EventReceiver receiver, boolean unplugged, int kind) {
        this.receiver = receiver;
        this.unplugged = unplugged;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((PowerMonitor) receiver.target).unplugged = unplugged;
    }
}
