// Stand-in for Minecraft's DisplayEntity (host program). Its setters are not public, as in the
// game; the block display keeps what they set so the host can show it.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    private class_4590 transformation;
    private class_8104 brightness;
    private float shadowStrength;

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    private void method_48849(class_4590 transformation) {
        this.transformation = transformation;
    }

    private void method_48846(class_8104 brightness) {
        this.brightness = brightness;
    }

    // The game declares several single-float setters here; this one stands for the others.
    private void setViewRange(float viewRange) {
    }

    private void method_48872(float shadowStrength) {
        this.shadowStrength = shadowStrength;
    }

    public static class class_8115 extends class_8113 {
        private class_2680 blockState;

        public class_8115(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        private void method_48883(class_2680 state) {
            this.blockState = state;
        }

        @Override
        public String toString() {
            class_8113 display = this;
            return "block_display " + blockState + " at " + method_23317() + " " + method_23318() + " " + method_23321()
                    + " scale " + (display.transformation == null ? 1.0F : display.transformation.scale().x)
                    + " brightness " + display.brightness + " shadow " + display.shadowStrength;
        }
    }
}
