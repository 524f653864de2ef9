// Stand-in for Minecraft's MinecraftClient (host program): the client's player, world, screen,
// aim, options and the tasks handed to the game thread.
package net.minecraft;

import stubs.GameTasks;

public class class_310 extends GameTasks {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765 = class_239.MISS;
    public final class_315 field_1690 = new class_315();
    public final class_327 textRenderer = new class_327();
    private final class_634 networkHandler;

    public class_310(class_634 networkHandler) {
        this.networkHandler = networkHandler;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public class_634 method_1562() {
        return networkHandler;
    }
}
