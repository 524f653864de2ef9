// Stand-in for Minecraft's TextFieldWidget (host program).
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private class_2561 placeholder;
    private int maxLength = 32;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, message);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    /**
     * Only truncates; the game also applies its text predicate and change listener.
     */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public class_2561 placeholder() {
        return placeholder;
    }
}
