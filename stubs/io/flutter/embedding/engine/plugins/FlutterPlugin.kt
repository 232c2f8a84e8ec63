// Stand-in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin: what a FlutterEngine's
// plugins hold.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
