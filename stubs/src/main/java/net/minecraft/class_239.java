// Stand-in for Minecraft's HitResult (host program).
package net.minecraft;

public class class_239 {
    public static final class_239 MISS = new class_239(class_240.field_1333);
    private final class_240 type;

    protected class_239(class_240 type) {
        this.type = type;
    }

    public class_240 method_17783() {
        return type;
    }

    public enum class_240 {
        field_1333,
        BLOCK,
        ENTITY
    }
}
