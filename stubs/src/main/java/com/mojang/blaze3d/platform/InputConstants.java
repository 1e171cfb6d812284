// Stand-in of Minecraft's InputConstants: key types and the press/release actions.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int PRESS = 1;
    public static final int RELEASE = 0;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type getType, int getValue) {
    }
}
