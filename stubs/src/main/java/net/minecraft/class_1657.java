// Stand-in for Minecraft's PlayerEntity (host program): name, inventory and the messages the
// player sees.
package net.minecraft;

import stubs.Output;

public abstract class class_1657 extends class_1309 {
    public final class_1703 field_7512 = new class_1703();
    private final class_1661 inventory;
    private final String name;

    protected class_1657(class_1937 world, String name, class_1661 inventory) {
        super(null, world);
        this.name = name;
        this.inventory = inventory;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        Output.print(overlay ? "actionbar" : "chat", message.getString());
    }

    public boolean method_7270(class_1799 stack) {
        // Only fills an empty slot; Minecraft's insertion also tops up matching stacks.
        return inventory.insertStack(stack);
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_6047() {
        return inventory.method_5438(inventory.selectedSlot);
    }

    @Override
    public class_1799 method_6079() {
        return inventory.method_5438(class_1661.OFF_HAND_SLOT);
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
