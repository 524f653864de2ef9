// Stand-in for Minecraft's ClientPlayNetworkHandler (host program): sends chat commands to the
// server.
package net.minecraft;

import java.util.function.Consumer;

public class class_634 {
    private final Consumer<String> commandSender;

    public class_634(Consumer<String> commandSender) {
        this.commandSender = commandSender;
    }

    public void method_45730(String command) {
        commandSender.accept(command);
    }
}
