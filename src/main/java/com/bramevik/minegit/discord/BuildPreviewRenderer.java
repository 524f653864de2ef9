/*
 * Renders a build archive as a PNG with four side views in a two-by-two grid. Each panel projects
 * the archive's blocks onto a column and row grid sized from the selection bounds, keeping for
 * each cell the block nearest that viewer. Cells are filled with a color chosen from substrings of
 * the block id, scaled by the block's height and given light and dark edges. The image is encoded
 * into an in-memory stream and returned as bytes.
 */
package com.bramevik.minegit.discord;

import com.bramevik.minegit.model.BlockSnapshot;
import com.bramevik.minegit.model.BuildArchive;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class BuildPreviewRenderer {
    /**
     * Layout sizes in pixels; PANEL_SIZE and GAP fix where every panel and caption lands.
     */
    private static final int PANEL_SIZE = 300;
    private static final int PANEL_PADDING = 24;
    private static final int OUTER_PADDING = 28;
    private static final int TITLE_HEIGHT = 34;
    private static final int GAP = 18;

    private static final Color BACKGROUND = new Color(18, 22, 30);
    private static final Color PANEL_BACKGROUND = new Color(24, 30, 40);
    /**
     * Alpha 18 keeps empty grid cells faint against the panel fill.
     */
    private static final Color GRID = new Color(255, 255, 255, 18);
    private static final Color BORDER = new Color(110, 210, 255, 120);
    private static final Color TEXT = new Color(236, 244, 255);
    private static final Color SUBTEXT = new Color(154, 188, 220);

    private BuildPreviewRenderer() {
    }

    public static byte[] renderDirectionalPng(BuildArchive archive) throws IOException {
        // 28*2 + 300*2 + 18 gives 674 px wide; the height adds GAP twice, giving 692 px.
        int width = OUTER_PADDING * 2 + PANEL_SIZE * 2 + GAP;
        int height = OUTER_PADDING * 2 + PANEL_SIZE * 2 + GAP * 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        graphics.setColor(BACKGROUND);
        graphics.fillRect(0, 0, width, height);

        // South sits top left, West top right, North bottom left, East bottom right; the second
        // column and row start at 28 + 300 + 18 = 346 px.
        drawPanel(graphics, archive, Direction.SOUTH, OUTER_PADDING, OUTER_PADDING);
        drawPanel(graphics, archive, Direction.WEST, OUTER_PADDING + PANEL_SIZE + GAP, OUTER_PADDING);
        drawPanel(graphics, archive, Direction.NORTH, OUTER_PADDING, OUTER_PADDING + PANEL_SIZE + GAP);
        drawPanel(graphics, archive, Direction.EAST, OUTER_PADDING + PANEL_SIZE + GAP, OUTER_PADDING + PANEL_SIZE + GAP);

        // Releases the graphics context before the image is encoded.
        graphics.dispose();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", stream);
        return stream.toByteArray();
    }

    private static void drawPanel(Graphics2D graphics, BuildArchive archive, Direction direction, int left, int top) {
        graphics.setColor(PANEL_BACKGROUND);
        graphics.fillRoundRect(left, top, PANEL_SIZE, PANEL_SIZE, 18, 18);
        graphics.setColor(BORDER);
        graphics.setStroke(new BasicStroke(2.0F));
        graphics.drawRoundRect(left, top, PANEL_SIZE, PANEL_SIZE, 18, 18);

        graphics.setColor(TEXT);
        graphics.setFont(graphics.getFont().deriveFont(Font.BOLD, 16.0F));
        graphics.drawString(direction.label, left + PANEL_PADDING, top + 22);

        // The content area below the title is 300 - 48 = 252 px wide and 300 - 34 - 24 = 242 px
        // tall.
        int contentTop = top + TITLE_HEIGHT;
        int contentWidth = PANEL_SIZE - PANEL_PADDING * 2;
        int contentHeight = PANEL_SIZE - TITLE_HEIGHT - PANEL_PADDING;
        drawProjection(graphics, archive, direction, left + PANEL_PADDING, contentTop, contentWidth, contentHeight);
    }

    private static void drawProjection(Graphics2D graphics, BuildArchive archive, Direction direction, int left, int top, int width, int height) {
        Projection projection = buildProjection(archive, direction);
        // Floors at 1 so the cell-size divisions never divide by zero when the selection has no
        // extent.
        int columns = Math.max(1, projection.width);
        int rows = Math.max(1, projection.height);
        // Cells are 1 to 18 px. For 10 columns by 5 rows, min(25, 48) = 25 is capped to 18. For
        // 100 columns the result is 2, so the grid is 200 px wide and fits the 252 px area.
        int cellSize = Math.max(1, Math.min(18, Math.min(width / columns, height / rows)));
        int drawWidth = columns * cellSize;
        int drawHeight = rows * cellSize;
        // Centers the grid; when it is wider or taller than the area (cells forced to 1 px), the
        // offset is held at 0 and the grid starts at the area's edge.
        int startX = left + Math.max(0, (width - drawWidth) / 2);
        int startY = top + Math.max(0, (height - drawHeight) / 2);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int drawX = startX + x * cellSize;
                int drawY = startY + y * cellSize;
                // Each cell gets the faint grid fill first, so empty cells still show the grid
                // outline.
                graphics.setColor(GRID);
                graphics.fillRect(drawX, drawY, cellSize, cellSize);

                BlockSnapshot snapshot = projection.visible.get(key(x, y));
                if (snapshot != null) {
                    Color base = colorFor(snapshot.blockId());
                    // Fills with the height-shaded color, then draws top and left edges brighter
                    // and right and bottom edges darker for a raised look.
                    graphics.setColor(shade(base, snapshot.y()));
                    graphics.fillRect(drawX, drawY, cellSize, cellSize);
                    graphics.setColor(base.brighter());
                    graphics.drawLine(drawX, drawY, drawX + cellSize - 1, drawY);
                    graphics.drawLine(drawX, drawY, drawX, drawY + cellSize - 1);
                    graphics.setColor(base.darker());
                    graphics.drawLine(drawX + cellSize - 1, drawY, drawX + cellSize - 1, drawY + cellSize - 1);
                    graphics.drawLine(drawX, drawY + cellSize - 1, drawX + cellSize - 1, drawY + cellSize - 1);
                }
            }
        }

        graphics.setColor(SUBTEXT);
        graphics.setFont(graphics.getFont().deriveFont(Font.PLAIN, 11.0F));
        // The caption sits 12 px below the content area, inside the panel's 24 px bottom padding.
        graphics.drawString("Auto preview", left, top + height + 12);
    }

    private static Projection buildProjection(BuildArchive archive, Direction direction) {
        Map<Long, BlockSnapshot> visible = new HashMap<>();
        // Column count is the inclusive X extent for South and North and the Z extent for West and
        // East, e.g. min x 3 to max x 7 gives 5 columns.
        int width = direction.horizontalAxis == Axis.X
                ? archive.selection().max().method_10263() - archive.selection().min().method_10263() + 1
                : archive.selection().max().method_10260() - archive.selection().min().method_10260() + 1;
        int height = archive.selection().max().method_10264() - archive.selection().min().method_10264() + 1;

        for (BlockSnapshot block : archive.blocks()) {
            // The block's own x or z coordinate is used as the column index without subtracting
            // the selection minimum.
            int column = direction.horizontalAxis == Axis.X ? block.x() : block.z();
            // North and East viewers face south and west, so their left to right runs against the
            // axis.
            if (direction == Direction.NORTH || direction == Direction.EAST) {
                // With 5 columns, column 0 maps to 4 and column 4 to 0.
                column = width - 1 - column;
            }
            // Flips y so higher blocks sit nearer the top: y 0 lands in the bottom row, height -
            // 1.
            int row = height - 1 - block.y();
            long key = key(column, row);
            BlockSnapshot previous = visible.get(key);
            // Keeps the block nearest the viewer; isCloser is strict, so on a tie the block seen
            // first stays.
            if (previous == null || direction.isCloser(block, previous)) {
                visible.put(key, block);
            }
        }

        return new Projection(width, height, visible);
    }

    // Packs a column and row into a single map key.
    private static long key(int x, int y) {
        // x fills the upper 32 bits and y's low 32 bits are taken unsigned into the lower half, so
        // each (x, y) pair, negatives included, maps to its own key.
        return ((long) x << 32) ^ (y & 0xFFFFFFFFL);
    }

    private static Color shade(Color base, int y) {
        // Brightness grows with height: y 0 gives 0.82, y 10 gives 0.97, and y 24 or more gives
        // the 1.18 cap; negative y counts as 0.
        float factor = Math.min(1.18F, 0.82F + Math.max(0, y) * 0.015F);
        // Factors above 1 can push a channel past 255, so each channel is clamped.
        return new Color(
                clamp((int) (base.getRed() * factor)),
                clamp((int) (base.getGreen() * factor)),
                clamp((int) (base.getBlue() * factor))
        );
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Returns the color of the first matching substring, so order decides overlaps: "oak_leaves"
     * matches leaves before oak, "red_sandstone" matches sand, "redstone" matches stone before
     * red, and deepslate is tested before stone. blockId must be non-null.
     */
    private static Color colorFor(String blockId) {
        String id = blockId.toLowerCase();
        if (id.contains("grass")) {
            return new Color(105, 170, 74);
        }
        if (id.contains("leaves") || id.contains("vine") || id.contains("moss")) {
            return new Color(69, 126, 68);
        }
        if (id.contains("water")) {
            return new Color(61, 112, 214);
        }
        if (id.contains("lava")) {
            return new Color(235, 109, 38);
        }
        if (id.contains("sand") || id.contains("birch")) {
            return new Color(216, 202, 142);
        }
        if (id.contains("oak") || id.contains("spruce") || id.contains("mangrove") || id.contains("wood") || id.contains("planks")) {
            return new Color(133, 96, 60);
        }
        if (id.contains("deepslate") || id.contains("blackstone")) {
            return new Color(73, 76, 84);
        }
        if (id.contains("stone") || id.contains("cobblestone") || id.contains("andesite") || id.contains("diorite") || id.contains("granite")) {
            return new Color(136, 136, 136);
        }
        if (id.contains("brick")) {
            return new Color(156, 84, 74);
        }
        if (id.contains("nether")) {
            return new Color(109, 44, 44);
        }
        if (id.contains("quartz") || id.contains("snow") || id.contains("white")) {
            return new Color(226, 229, 233);
        }
        if (id.contains("red")) {
            return new Color(190, 61, 53);
        }
        if (id.contains("orange")) {
            return new Color(220, 127, 50);
        }
        if (id.contains("yellow") || id.contains("gold")) {
            return new Color(231, 193, 58);
        }
        if (id.contains("lime") || id.contains("green")) {
            return new Color(101, 171, 68);
        }
        if (id.contains("cyan")) {
            return new Color(64, 145, 150);
        }
        if (id.contains("light_blue") || id.contains("blue") || id.contains("diamond")) {
            return new Color(79, 144, 216);
        }
        if (id.contains("purple") || id.contains("amethyst") || id.contains("purpur")) {
            return new Color(137, 93, 188);
        }
        if (id.contains("magenta") || id.contains("pink") || id.contains("cherry")) {
            return new Color(205, 118, 164);
        }
        if (id.contains("brown") || id.contains("mud")) {
            return new Color(111, 84, 58);
        }
        if (id.contains("gray") || id.contains("grey") || id.contains("iron") || id.contains("chain")) {
            return new Color(150, 154, 160);
        }
        if (id.contains("black") || id.contains("obsidian")) {
            return new Color(44, 46, 57);
        }
        if (id.contains("glass")) {
            return new Color(181, 210, 220);
        }
        // Slate gray for any id that matches none of the substrings above.
        return new Color(127, 137, 149);
    }

    /**
     * Each view has a title, the axis used for columns, and an isCloser rule naming the block its
     * viewer sees first: South keeps larger z, North smaller z, West smaller x, East larger x.
     */
    private enum Direction {
        SOUTH("South View", Axis.X) {
            @Override
            boolean isCloser(BlockSnapshot candidate, BlockSnapshot current) {
                return candidate.z() > current.z();
            }
        },
        WEST("West View", Axis.Z) {
            @Override
            boolean isCloser(BlockSnapshot candidate, BlockSnapshot current) {
                return candidate.x() < current.x();
            }
        },
        NORTH("North View", Axis.X) {
            @Override
            boolean isCloser(BlockSnapshot candidate, BlockSnapshot current) {
                return candidate.z() < current.z();
            }
        },
        EAST("East View", Axis.Z) {
            @Override
            boolean isCloser(BlockSnapshot candidate, BlockSnapshot current) {
                return candidate.x() > current.x();
            }
        };

        private final String label;
        private final Axis horizontalAxis;

        Direction(String label, Axis horizontalAxis) {
            this.label = label;
            this.horizontalAxis = horizontalAxis;
        }

        abstract boolean isCloser(BlockSnapshot candidate, BlockSnapshot current);
    }

    private enum Axis {
        X,
        Z
    }

    /**
     * Width and height are counts of cells; visible maps key(column, row) to the block shown in
     * that cell.
     */
    private record Projection(int width, int height, Map<Long, BlockSnapshot> visible) {
    }
}
