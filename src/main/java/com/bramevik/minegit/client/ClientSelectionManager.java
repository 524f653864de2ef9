/*
 * Tracks a two-point box from the positions passed to select and outlines it with particles.
 * select alternates between the points: one call sets the first point, the next sets the second,
 * and a third starts over by replacing the first and clearing the second. tick draws the outline
 * every sixth tick, and only while both points are set.
 */
package com.bramevik.minegit.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClientSelectionManager {
    private class_2338 first;
    private class_2338 second;
    private int particleTicker;

    public class_2338 first() {
        return first;
    }

    public class_2338 second() {
        return second;
    }

    public void clear() {
        first = null;
        second = null;
    }

    public void select(class_2338 pos, class_1657 player) {
        // For example, positions A, B and C leave first A and second B after two calls, then first
        // C and second null after the third.
        if (first != null && second == null) {
            second = pos;
            player.method_7353(class_2561.method_43470("MineGit second point set at " + format(pos)), true);
        } else {
            first = pos;
            second = null;
            player.method_7353(class_2561.method_43470("MineGit first point set at " + format(pos)), true);
        }
    }

    public void tick(class_310 client) {
        if (client.field_1687 == null || first == null || second == null) {
            return;
        }
        // The counter advances only while both points are set and field_1687 is present.
        particleTicker++;
        if (particleTicker % 6 != 0) {
            return;
        }

        class_2338 min = new class_2338(
                Math.min(first.method_10263(), second.method_10263()),
                Math.min(first.method_10264(), second.method_10264()),
                Math.min(first.method_10260(), second.method_10260())
        );
        // The max corner gets +1 so the outline encloses the far blocks whole; points at x 0 and 2
        // give min 0 and max 3.
        class_2338 max = new class_2338(
                Math.max(first.method_10263(), second.method_10263()) + 1,
                Math.max(first.method_10264(), second.method_10264()) + 1,
                Math.max(first.method_10260(), second.method_10260()) + 1
        );

        // Steps of 0.75 sample 0, 0.75, 1.5, 2.25 and 3.0 in that example; 0.75 adds exactly in
        // binary, so the far corner is reached.
        for (double x = min.method_10263(); x <= max.method_10263(); x += 0.75) {
            add(client, x, min.method_10264(), min.method_10260());
            add(client, x, min.method_10264(), max.method_10260());
            add(client, x, max.method_10264(), min.method_10260());
            add(client, x, max.method_10264(), max.method_10260());
        }
        for (double y = min.method_10264(); y <= max.method_10264(); y += 0.75) {
            add(client, min.method_10263(), y, min.method_10260());
            add(client, min.method_10263(), y, max.method_10260());
            add(client, max.method_10263(), y, min.method_10260());
            add(client, max.method_10263(), y, max.method_10260());
        }
        for (double z = min.method_10260(); z <= max.method_10260(); z += 0.75) {
            add(client, min.method_10263(), min.method_10264(), z);
            add(client, min.method_10263(), max.method_10264(), z);
            add(client, max.method_10263(), min.method_10264(), z);
            add(client, max.method_10263(), max.method_10264(), z);
        }
    }

    private void add(class_310 client, double x, double y, double z) {
        client.field_1687.method_17452(class_2398.field_11207, false, x, y, z, 0.0, 0.0, 0.0);
    }

    private static String format(class_2338 pos) {
        return pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
    }
}
