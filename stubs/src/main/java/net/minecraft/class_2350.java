// Stand-in for Minecraft's Direction (host program).
package net.minecraft;

public enum class_2350 {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    final int dx;
    final int dy;
    final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /**
     * The horizontal direction a yaw faces: 0 is south, 90 west, 180 north, 270 east.
     */
    public static class_2350 fromYaw(double yaw) {
        return new class_2350[] {SOUTH, WEST, NORTH, EAST}[Math.floorMod((int) Math.floor(yaw / 90.0D + 0.5D), 4)];
    }
}
