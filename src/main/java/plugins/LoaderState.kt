package plugins

import io.flutter.embedding.engine.FlutterJNI

/** The Flutter loader's state. */
class LoaderState(val flutterJni: FlutterJNI)
