package com.bramevik.minegit.model;

import net.minecraft.class_2338;

/**
 * The selected box. The two corners may be given in any order; min and max hold the per-axis
 * smallest and largest of them, both inclusive.
 */
public record SelectionBox(class_2338 min, class_2338 max) {
    public SelectionBox {
        class_2338 first = min;
        min = new class_2338(
                Math.min(first.method_10263(), max.method_10263()),
                Math.min(first.method_10264(), max.method_10264()),
                Math.min(first.method_10260(), max.method_10260())
        );
        max = new class_2338(
                Math.max(first.method_10263(), max.method_10263()),
                Math.max(first.method_10264(), max.method_10264()),
                Math.max(first.method_10260(), max.method_10260())
        );
    }
}
