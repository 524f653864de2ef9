// Stand-in for Minecraft's ClickableWidget (host program).
package net.minecraft;

public abstract class class_339 {
    public boolean field_22764 = true;
    public boolean field_22763 = true;
    protected int x;
    protected int y;
    protected final class_2561 message;

    protected class_339(int x, int y, class_2561 message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public class_2561 message() {
        return message;
    }
}
