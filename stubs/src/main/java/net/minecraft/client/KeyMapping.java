// Stand-in of Minecraft's KeyMapping: a bound key with its held state and pending clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int value) {
        key = type.getOrCreate(value);
        ALL.add(this);
    }

    public static void click(InputConstants.Key key) {
        // Every mapping bound to the key gets the click here, while Minecraft's click looks up one
        // mapping for the key.
        ALL.stream().filter(mapping -> mapping.key.equals(key)).forEach(mapping -> mapping.clickCount++);
    }

    public static void set(InputConstants.Key key, boolean down) {
        ALL.stream().filter(mapping -> mapping.key.equals(key)).forEach(mapping -> mapping.setDown(down));
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
