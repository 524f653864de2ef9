// Stand-in for Minecraft's Entity (host program): type, world, position, angles and a UUID.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_1299<?> type;
    protected class_1937 world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    private boolean noGravity;
    private boolean sneaking;
    private class_239 crosshairHit = class_239.MISS;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void method_31472() {
        // Only sets the flag; Minecraft also takes the entity out of its world.
        removed = true;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        // Uses only the type's plain name; Minecraft prefers a custom name and translates the type
        // name.
        return class_2561.method_43470(type.name());
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public class_2350 method_5735() {
        return class_2350.fromYaw(yaw);
    }

    /**
     * What the entity looks at: the host sets it from the player's aim.
     */
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        // Ignores all three arguments and returns what setCrosshairHit last set, MISS at first;
        // Minecraft casts a ray instead.
        return crosshairHit;
    }

    public void setCrosshairHit(class_239 hit) {
        this.crosshairHit = hit;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public String toString() {
        return class_7923.field_41177.method_10221(type) + " at " + x + " " + y + " " + z + " yaw " + yaw;
    }
}
