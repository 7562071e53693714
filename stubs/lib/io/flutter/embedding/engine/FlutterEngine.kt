// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the engine is a host program
// that can't run here): it holds the in-process DartExecutor the channels talk through.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
