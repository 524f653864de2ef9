// Stand-in for Minecraft's MutableText (host program): literal text with a style.
package net.minecraft;

import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style;

    class_5250(String text, class_2583 style) {
        this.text = text;
        this.style = style;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    public class_2583 style() {
        return style;
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * Gives plain text, unlike the game's debug form with siblings and style.
     */
    @Override
    public String toString() {
        return text;
    }
}
