// Stand-in of the Controllable mod's ButtonBindings: the Use button only.
package com.mrcrayfish.controllable.client.binding;

public class ButtonBindings {
    public static final ButtonBinding USE_ITEM = new ButtonBinding();
}
