// Stand-in for Minecraft's CheckboxWidget (host program).
package net.minecraft;

public class class_4286 extends class_339 {
    private boolean checked;

    private class_4286(int x, int y, class_2561 message) {
        super(x, y, message);
    }

    /**
     * The renderer is ignored; the game measures the label with it to size the widget.
     */
    public static class_8929 method_54787(class_2561 message, class_327 renderer) {
        return new class_8929(message);
    }

    public boolean method_20372() {
        return checked;
    }

    public void toggle() {
        checked = !checked;
    }

    public static class class_8929 {
        private final class_2561 message;
        private int x;
        private int y;

        private class_8929(class_2561 message) {
            this.message = message;
        }

        public class_8929 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_4286 method_54788() {
            return new class_4286(x, y, message);
        }
    }
}
