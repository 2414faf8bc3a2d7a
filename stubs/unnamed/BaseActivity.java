// Stand-in for Flutter's FlutterActivity: creates the engine's messenger when the activity is created
// and hands it to configureFlutterEngine, where the app registers its method channels.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    public ChannelMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new ChannelMessenger();
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(ChannelMessenger messenger) {
    }
}
