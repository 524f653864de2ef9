// Stand-in for Minecraft's Style (host program).
package net.minecraft;

public record class_2583(class_124 color, Boolean underlined, class_2558 clickEvent) {
    public static final class_2583 EMPTY = new class_2583(null, null, null);

    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, underline, clickEvent);
    }

    /**
     * Any formatting becomes color here, unlike the game's Style.
     */
    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(formatting, underlined, clickEvent);
    }

    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, underlined, event);
    }
}
