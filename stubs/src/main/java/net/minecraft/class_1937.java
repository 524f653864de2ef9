// Stand-in for Minecraft's World (host program): the entities in it, until they are discarded.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class class_1937 {
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();

    public abstract boolean method_8608();

    protected void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    public List<class_1297> entities() {
        entities.removeIf(entity -> !entity.method_5805());
        return entities;
    }
}
