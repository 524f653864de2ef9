// Stand-in for Minecraft's Item (host program): its display name comes from its id.
package net.minecraft;

public class class_1792 {
    private final String name;

    public class_1792(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
