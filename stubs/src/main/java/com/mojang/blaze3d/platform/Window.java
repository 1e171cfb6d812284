// Stand-in of Minecraft's Window: a real GLFW window with no rendering context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final long window;

    public Window(int width, int height, String title) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start; is a display (Xvfb) running?");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW could not open a window");
        }
    }

    public long getWindow() {
        return window;
    }

    public int getGuiScaledWidth() {
        int[] width = new int[1];
        GLFW.glfwGetWindowSize(window, width, new int[1]);
        // The GUI scale is fixed at 2 here, unlike Minecraft, where the scaled size follows the
        // chosen GUI scale.
        return width[0] / 2;
    }

    public int getGuiScaledHeight() {
        int[] height = new int[1];
        GLFW.glfwGetWindowSize(window, new int[1], height);
        return height[0] / 2;
    }
}
