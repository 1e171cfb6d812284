// Stand-in of Minecraft's MouseHandler: the GLFW button, cursor and scroll callbacks. As in the
// game, the mouse turns the player only once a click in the window has grabbed it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove = true;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, this::onPress);
        GLFW.glfwSetCursorPosCallback(window, this::onMove);
        GLFW.glfwSetScrollCallback(window, this::onScroll);
    }

    public void onPress(long window, int button, int action, int modifiers) {
        // Any press grabs here, even a release or one in another window, and grabbing only sets a
        // flag; the game checks the window first and its grab also captures the cursor.
        if (!mouseGrabbed && minecraft.screen == null) {
            mouseGrabbed = true;
            ignoreFirstMove = true;
        }
        if (window != minecraft.getWindow().getWindow()
                || NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) {
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, action == InputConstants.PRESS);
        if (action == InputConstants.PRESS) {
            KeyMapping.click(key);
        }
    }

    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().getWindow() || !mouseGrabbed) {
            return;
        }
        if (ignoreFirstMove) {
            ignoreFirstMove = false;
        } else {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
        // Turns the player on every move event; the game applies the accumulated turn once per
        // frame.
        turnPlayer();
    }

    public void turnPlayer() {
        double f = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = f * f * f * 8.0;
        double yaw = accumulatedDX * scale;
        double pitch = accumulatedDY * scale * (minecraft.options.invertYMouse().get() ? -1.0 : 1.0);
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (minecraft.player != null && (yaw != 0.0 || pitch != 0.0)) {
            minecraft.player.turn(yaw, pitch);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (window == minecraft.getWindow().getWindow()) {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset));
        }
    }

    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }
}
