// Stand-in for Minecraft's DefaultedRegistry (host program): a missing id gives the default entry.
package net.minecraft;

public class class_7922<T> extends class_2378<T> {
    private final String defaultId;

    public class_7922(String defaultId) {
        this.defaultId = defaultId;
    }

    @Override
    public T method_63535(class_2960 id) {
        T entry = super.method_63535(id);
        return entry != null ? entry : super.method_63535(class_2960.method_60654(defaultId));
    }
}
