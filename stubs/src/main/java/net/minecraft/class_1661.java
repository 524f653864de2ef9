// Stand-in for Minecraft's PlayerInventory (host program): 41 slots, hotbar 0-8, offhand 40.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1661 {
    public static final int OFF_HAND_SLOT = 40;
    private final List<class_1799> slots = new ArrayList<>();
    public int selectedSlot;

    public class_1661() {
        for (int index = 0; index < 41; index++) {
            slots.add(class_1799.empty());
        }
    }

    public class_1799 method_5438(int slot) {
        return slots.get(slot);
    }

    public void method_5447(int slot, class_1799 stack) {
        slots.set(slot, stack);
    }

    public int method_5439() {
        return slots.size();
    }

    /**
     * Puts the stack in the first empty slot of the hotbar and main inventory (0-35); false when
     * they are full.
     */
    public boolean insertStack(class_1799 stack) {
        for (int slot = 0; slot < 36; slot++) {
            if (slots.get(slot).isEmpty()) {
                slots.set(slot, stack);
                return true;
            }
        }
        return false;
    }
}
