// Stand-in for Minecraft's ClientWorld (host program): the entities added on the client and a
// count of the particles added, by type.
package net.minecraft;

import java.util.Map;
import java.util.TreeMap;

public class class_638 extends class_1937 {
    private final Map<String, Integer> particles = new TreeMap<>();

    @Override
    public boolean method_8608() {
        return true;
    }

    public void method_53875(class_1297 entity) {
        addEntity(entity);
    }

    public void method_17452(class_2394 particle, boolean alwaysSpawn, double x, double y, double z, double dx, double dy, double dz) {
        particles.merge(((class_2400) particle).name(), 1, Integer::sum);
    }

    /**
     * The particles added since the last call, by type; the count starts again at zero.
     */
    public Map<String, Integer> takeParticles() {
        Map<String, Integer> added = new TreeMap<>(particles);
        particles.clear();
        return added;
    }
}
