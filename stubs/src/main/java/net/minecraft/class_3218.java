// Stand-in for Minecraft's ServerWorld (host program): block states by position (air elsewhere),
// block entities for the blocks that have one, and entities.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3218 extends class_1937 {
    private static final class_5455 REGISTRIES = new class_5455() {
    };
    private final Map<class_2338, class_2680> blocks = new ConcurrentHashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new ConcurrentHashMap<>();

    @Override
    public boolean method_8608() {
        return false;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:air")).method_9564();
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /**
     * Ignores flags; the game uses them to decide neighbor updates and client sync.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 previous = method_8320(pos);
        if (previous.equals(state)) {
            return false;
        }
        if (state.method_26215()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (previous.method_26204() != state.method_26204()) {
            blockEntities.remove(pos);
            if (state.method_26204().hasBlockEntity()) {
                blockEntities.put(pos, new class_2586(class_7923.field_41175.method_10221(state.method_26204()).toString()));
            }
        }
        return true;
    }

    public boolean method_8649(class_1297 entity) {
        addEntity(entity);
        return true;
    }

    /**
     * Tests each entity's position; the game matches entities whose bounding box intersects the
     * box.
     */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return entities().stream()
                .filter(entity -> entity != except && box.contains(entity.method_23317(), entity.method_23318(), entity.method_23321()))
                .toList();
    }

    public class_5455 method_30349() {
        return REGISTRIES;
    }
}
