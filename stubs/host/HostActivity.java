// Stand-in for Flutter's activity: an Activity that, when created, makes the engine's messenger
// and hands it to the app's activity, which registers its channels on it.
package host;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;

public class HostActivity extends Activity {
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureMessenger(messenger);
    }

    public void configureMessenger(BinaryMessenger messenger) {
    }

    public BinaryMessenger getMessenger() {
        return messenger;
    }
}
