// Part of the game stand-in: where the game prints what the player would see, one tagged line
// each ("[chat] ...", "[actionbar] ...", "[feedback] ...", "[error] ...").
package stubs;

import java.util.function.Consumer;

public final class Output {
    private static volatile Consumer<String> sink = System.out::println;

    private Output() {
    }

    public static void print(String tag, String text) {
        sink.accept("[" + tag + "] " + text);
    }

    public static void setSink(Consumer<String> nextSink) {
        sink = nextSink;
    }
}
