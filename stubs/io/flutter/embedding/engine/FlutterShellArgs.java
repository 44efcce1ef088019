// Stand-in for the Flutter engine's Android embedding, which cannot run here: see README.md.
package io.flutter.embedding.engine;

/**
 * Command-line arguments for the engine's shell.
 */
public class FlutterShellArgs {
    private final String[] args;

    public FlutterShellArgs(String[] args) {
        this.args = args.clone();
    }

    public String[] toArray() {
        return args.clone();
    }
}
