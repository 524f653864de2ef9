// Stand-in for Minecraft's MinecraftServer (host program): its world, players, command
// dispatcher, and the tasks handed to the game thread.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import stubs.GameTasks;

public class MinecraftServer extends GameTasks {
    private final class_3218 world = new class_3218();
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3218 world() {
        return world;
    }

    public CommandDispatcher<class_2168> dispatcher() {
        return dispatcher;
    }
}
