// Stand-in of Minecraft's Options: the vanilla bindings (Use on mouse button 1, Attack on 0)
// and the mouse options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }
}
