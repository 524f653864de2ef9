// Stand-in for Minecraft's KeyBinding (host program): held state and queued presses.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final class_11900 category;
    private boolean pressed;
    private int timesPressed;

    /**
     * The type and key code are ignored; the game's KeyBinding binds that key and registers
     * itself.
     */
    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        this.translationKey = translationKey;
        this.category = category;
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void press() {
        timesPressed++;
    }

    public String translationKey() {
        return translationKey;
    }

    public class_11900 category() {
        return category;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
