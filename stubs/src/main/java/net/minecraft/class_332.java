// Stand-in for Minecraft's DrawContext (host program): prints the text it is asked to draw.
package net.minecraft;

import java.util.function.Consumer;

public class class_332 {
    private final Consumer<String> out;

    public class_332(Consumer<String> out) {
        this.out = out;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        out.accept(text.getString());
    }

    public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        out.accept(text.text());
    }
}
