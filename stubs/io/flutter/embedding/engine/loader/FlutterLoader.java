// Stand-in for Flutter's FlutterLoader. No Flutter engine or Dart code is loaded here: the Dart side
// is played through DartExecutor, so there is nothing to initialise.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    public void startInitialization(Context applicationContext) {
    }
}
