// Stand-in for Minecraft's ActionResult (host program).
package net.minecraft;

public interface class_1269 {
    class_1269 field_5811 = new Result("PASS");
    class_1269 field_5812 = new Result("SUCCESS");

    record Result(String name) implements class_1269 {
    }
}
