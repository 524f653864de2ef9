// Stand-in for Minecraft's Screen (host program): size, client, text renderer and the widgets
// that init adds.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;
    protected final class_2561 field_22785;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.textRenderer;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /**
     * Widgets draw nothing here; the host lists them itself.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Always false here, even over a widget, unlike Minecraft's Screen, which passes the scroll on
     * to the child element under the mouse.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
    }

    public List<class_339> children() {
        return children;
    }
}
