// Stand-in of Minecraft's GuiGraphics: no renderer, it keeps what was drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each call as a text line in drawn instead of rendering it; drawString returns x plus the
 * stub Font width.
 */
public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add("fill " + minX + " " + minY + " " + maxX + " " + maxY + " " + Integer.toHexString(color));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add("text " + text + " at " + x + " " + y);
        return x + font.width(text);
    }
}
