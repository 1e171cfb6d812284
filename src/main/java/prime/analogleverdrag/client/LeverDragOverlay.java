/*
 * Draws the drag readout after vanilla's GUI has rendered, and only while LeverDragClient reports
 * an active session. Linear levers get a vertical bar, the crank gets a ring of sixteen marks with
 * a knob, and the numeric signal sits underneath either one. Everything is placed around a point
 * 40 pixels right of the screen centre. The overlay keeps no state and reads all its values from
 * LeverDragClient on each frame.
 */
package prime.analogleverdrag.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The ALD UI: while a session is active, the value below the crosshair, as a bar for linear
 * levers (with notches for the stepped lever) or a dial with a knob for the crank.
 */
public final class LeverDragOverlay {
    /**
     * ARGB colours: the 0x80 alpha makes the background half transparent, and the other two are
     * opaque.
     */
    private static final int BACKGROUND = 0x80000000;
    private static final int FOREGROUND = 0xFFE0A030;
    private static final int MARK = 0xFFFFFFFF;
    private static final int BAR_HEIGHT = 60;
    private static final int DIAL_RADIUS = 24;

    private LeverDragOverlay() {
    }

    public static void render(RenderGuiEvent.Post event) {
        if (!LeverDragClient.isActive()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        // The 40-pixel offset places the readout beside the crosshair rather than on top of it.
        int centerX = graphics.guiWidth() / 2 + 40;
        int centerY = graphics.guiHeight() / 2;
        if (LeverDragClient.isCircularActive()) {
            drawDial(graphics, centerX, centerY);
        } else {
            drawBar(graphics, centerX, centerY);
        }

        String text = Integer.toString(LeverDragClient.getSignal());
        Minecraft minecraft = Minecraft.getInstance();
        // Centred on centerX and drawn 6 pixels below the bar's bottom edge (centerY + 30); the
        // dial, with radius 24, also ends above this line.
        graphics.drawString(minecraft.font, text, centerX - minecraft.font.width(text) / 2, centerY + BAR_HEIGHT / 2 + 6, MARK);
    }

    private static void drawBar(GuiGraphics graphics, int centerX, int centerY) {
        int top = centerY - BAR_HEIGHT / 2;
        int bottom = top + BAR_HEIGHT;
        // The display value is taken as a fraction from 0 to 1 of the bar; for example, 0.5 gives
        // 30 filled pixels out of 60.
        int filled = Math.round(LeverDragClient.getDisplayValue() * BAR_HEIGHT);
        graphics.fill(centerX - 4, top, centerX + 4, bottom, BACKGROUND);
        // The bar fills the way the drag moves: from the top when the drag direction is flipped.
        if (LeverDragClient.isLinearVisuallyInverted()) {
            graphics.fill(centerX - 3, top, centerX + 3, top + filled, FOREGROUND);
        } else {
            graphics.fill(centerX - 3, bottom - filled, centerX + 3, bottom, FOREGROUND);
        }

        if (LeverDragClient.isDnDecorSteppedLeverActive()) {
            for (int step = 0; step <= 15; step++) {
                // Sixteen notches, one for each signal 0..15, with step 0 at the bottom and step
                // 15 at the top; step 5 lands at bottom - 20, since 5 * 60 / 15 = 20.
                int y = bottom - Math.round(step * BAR_HEIGHT / 15.0F);
                graphics.fill(centerX + 5, y, centerX + 8, y + 1, MARK);
            }
        }
    }

    private static void drawDial(GuiGraphics graphics, int centerX, int centerY) {
        for (int step = 0; step < 16; step++) {
            // Small background squares mark the angle of every signal; the larger knob is drawn
            // after them so it covers the mark it sits on.
            drawOnDial(graphics, centerX, centerY, LeverDragClient.crankAngleDegreesForSignal(step), 1, BACKGROUND);
        }
        drawOnDial(graphics, centerX, centerY, LeverDragClient.getCrankVisualAngleDegrees(), 3, FOREGROUND);
    }

    private static void drawOnDial(GuiGraphics graphics, int centerX, int centerY, double angleDegrees, int halfSize, int color) {
        double radians = Math.toRadians(angleDegrees);
        // Screen y grows downward, so 0 degrees points right of centre, 90 degrees points below
        // it, and increasing angles turn clockwise on screen.
        int x = centerX + (int) Math.round(Math.cos(radians) * DIAL_RADIUS);
        int y = centerY + (int) Math.round(Math.sin(radians) * DIAL_RADIUS);
        graphics.fill(x - halfSize, y - halfSize, x + halfSize, y + halfSize, color);
    }
}
