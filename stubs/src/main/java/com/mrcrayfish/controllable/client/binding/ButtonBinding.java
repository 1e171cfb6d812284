// Stand-in of the Controllable mod's ButtonBinding: a controller button; setPressed stands for the pad.
package com.mrcrayfish.controllable.client.binding;

public class ButtonBinding {
    private boolean pressed;

    public boolean isButtonDown() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
