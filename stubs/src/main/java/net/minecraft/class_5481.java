// Stand-in for Minecraft's OrderedText (host program): one line of text ready to draw.
package net.minecraft;

public record class_5481(String text) {
}
