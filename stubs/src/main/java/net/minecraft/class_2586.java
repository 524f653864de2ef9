// Stand-in for Minecraft's BlockEntity (host program): the extra data of a block, as NBT.
package net.minecraft;

public class class_2586 {
    private final class_2487 nbt = new class_2487();

    public class_2586(String id) {
        nbt.method_10582("id", id);
    }

    public class_2487 method_38244(class_7225.class_7874 registries) {
        return nbt;
    }
}
