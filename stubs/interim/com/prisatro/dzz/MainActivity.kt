// Interim: stands in for src/main/java/com/prisatro/dzz/MainActivity.kt until the packages its
// onCreate starts compile; it goes when that file enters the build.
package com.prisatro.dzz

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
