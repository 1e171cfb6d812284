/*
 * Declares the per-player options in one ModConfigSpec. They cover two interaction modes, two
 * rules that flip the drag direction, a switch for each of three levers, and two mouse
 * sensitivities. Each field is a handle whose current value is read with get() when it is used.
 */
package prime.analogleverdrag.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Per-player settings; the server never reads them.
 */
public final class ClientConfig {
    /**
     * Static initialisers run in textual order, so every define below adds its entry before SPEC
     * is built at the end.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue TOGGLE_INTERACTION = BUILDER
            .comment("Click Use once to start dragging a lever and click again to stop, instead of holding Use.")
            .define("toggleInteraction", false);
    public static final ModConfigSpec.BooleanValue USE_MOUSE_WHEEL_CONTROL = BUILDER
            .comment("While dragging, the mouse wheel steps the signal and mouse movement is ignored.")
            .define("useMouseWheelControl", false);
    public static final ModConfigSpec.BooleanValue WRENCH_INVERTS_INTERFACE = BUILDER
            .comment("A wrench-inverted lever also flips the drag direction.")
            .define("wrenchInvertsInterface", true);
    public static final ModConfigSpec.BooleanValue ORIENTATION_AWARE_LINEAR_UI = BUILDER
            .comment("A wall-mounted lever flips the drag direction.")
            .define("orientationAwareLinearUi", true);
    /**
     * The three enable switches carry a CLIENT_ prefix only in their Java names; their file keys
     * start with "enable".
     */
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_CREATE_ANALOG_LEVER = BUILDER
            .comment("Drag create:analog_lever; when off it keeps its own interaction.")
            .define("enableCreateAnalogLever", true);
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_DNDECOR_STEPPED_LEVER = BUILDER
            .comment("Drag dndecor:stepped_lever; when off it keeps its own interaction.")
            .define("enableDnDecorSteppedLever", true);
    public static final ModConfigSpec.BooleanValue CLIENT_ENABLE_SUPPLEMENTARIES_CRANK = BUILDER
            .comment("Drag supplementaries:crank; when off it keeps its own interaction.")
            .define("enableSupplementariesCrank", true);
    /**
     * Kept within 0.01..10.0 by the spec, with a default of 0.65.
     */
    public static final ModConfigSpec.DoubleValue LINEAR_SENSITIVITY = BUILDER
            .comment("Mouse sensitivity of linear levers; at 1.0 a full sweep takes 180 degrees of pitch.")
            .defineInRange("linearSensitivity", 0.65, 0.01, 10.0);
    public static final ModConfigSpec.DoubleValue CIRCULAR_SENSITIVITY = BUILDER
            .comment("Mouse sensitivity of cranks.")
            .defineInRange("circularSensitivity", 0.60, 0.01, 10.0);

    /**
     * Registered by the mod constructor as the CLIENT config.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {
    }
}
