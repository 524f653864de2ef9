// Stand-in for Minecraft's Block (host program), with the handful of blocks the stand-in world
// knows.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2248 {
    static final class_2769<String> FACING = class_2769.of("facing", "north", "east", "south", "west");
    static final class_2769<String> HALF = class_2769.of("half", "bottom", "top");
    static final class_2769<String> STAIR_SHAPE = class_2769.of("shape", "straight", "inner_left", "inner_right", "outer_left", "outer_right");
    static final class_2769<String> HINGE = class_2769.of("hinge", "left", "right");
    static final class_2769<String> AXIS = class_2769.of("axis", "y", "x", "z");
    static final class_2769<String> RAIL_SHAPE = class_2769.of("shape", "north_south", "east_west", "ascending_east", "ascending_west",
            "ascending_north", "ascending_south", "south_east", "south_west", "north_west", "north_east");
    static final class_2769<String> ROTATION = class_2769.of("rotation", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15");
    static final class_2769<String> AGE = class_2769.of("age", "0", "1", "2", "3", "4", "5", "6", "7");

    private final List<class_2769<?>> properties;
    private final class_2689<class_2248, class_2680> stateManager;
    private final class_2680 defaultState;
    private boolean air;
    private boolean replaceable;
    private boolean blockEntity;

    public class_2248(class_2769<?>... properties) {
        this.properties = List.of(properties);
        this.stateManager = new class_2689<>(this.properties);
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (class_2769<?> property : properties) {
            values.put(property, property.defaultValue());
        }
        this.defaultState = new class_2680(this, values);
    }

    static void bootstrap() {
        register("air", new class_2248()).air = true;
        register("stone", new class_2248());
        register("dirt", new class_2248());
        register("oak_planks", new class_2248());
        register("glass", new class_2248());
        register("oak_log", new class_2248(AXIS));
        // Stairs, doors, furnaces and rails lack some of Minecraft's properties here, such as
        // waterlogged, the door's half, open and powered, and the furnace's lit.
        register("oak_stairs", new class_2248(FACING, HALF, STAIR_SHAPE));
        register("oak_door", new class_2248(FACING, HINGE));
        register("furnace", new class_2248(FACING));
        register("rail", new class_2248(RAIL_SHAPE));
        register("oak_sign", new class_2248(ROTATION)).blockEntity = true;
        register("short_grass", new class_2526()).replaceable = true;
        register("poppy", new class_2356());
        register("wheat", new class_2302(AGE));
        // This sapling has no stage property, which Minecraft's sapling has.
        register("oak_sapling", new class_2473());
        register("kelp_plant", new class_4864());
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_7923.field_41175.register("minecraft:" + id, block);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    public class_2689<class_2248, class_2680> method_9595() {
        return stateManager;
    }

    boolean isAir() {
        return air;
    }

    boolean isReplaceable() {
        return air || replaceable;
    }

    boolean hasBlockEntity() {
        return blockEntity;
    }
}
