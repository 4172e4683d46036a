/*
 * Stand-in for Flutter's engine (Flutter's embedding is not served here): it only holds the Dart
 * executor on which plug-ins open their method channels.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
