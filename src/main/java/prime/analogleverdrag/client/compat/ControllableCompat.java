package prime.analogleverdrag.client.compat;

import java.lang.reflect.Method;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.LeverDragClient;

/**
 * Controllable support, read by reflection so that the mod runs without it: a controller's Use
 * button keeps a hold-drag alive, and the right-clicks it synthesises are suppressed for a while.
 */
public final class ControllableCompat {
    private static final String BUTTON_BINDINGS_CLASS = "com.mrcrayfish.controllable.client.binding.ButtonBindings";
    /**
     * Client ticks during which the vanilla Use key is kept released after a suppressed click.
     */
    private static final int SUPPRESS_VANILLA_USE_TICKS = 5;

    private static boolean lookedUp;
    private static Object useBinding;
    private static Method isButtonDown;
    private static int suppressVanillaUseTicks;

    private ControllableCompat() {
    }

    public static boolean isUseButtonDownNow() {
        if (!lookedUp) {
            lookedUp = true;
            try {
                useBinding = Class.forName(BUTTON_BINDINGS_CLASS).getField("USE_ITEM").get(null);
                isButtonDown = useBinding.getClass().getMethod("isButtonDown");
                AnalogLeverDrag.debugLog("[ALD-DEBUG] Controllable found; its Use button keeps hold-drags alive");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Controllable is not installed.
            }
        }
        if (isButtonDown == null) {
            return false;
        }

        try {
            return (Boolean) isButtonDown.invoke(useBinding);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    public static boolean shouldSuppressVanillaUse() {
        return suppressVanillaUseTicks > 0;
    }

    public static void suppressVanillaUseForAWhile() {
        suppressVanillaUseTicks = SUPPRESS_VANILLA_USE_TICKS;
    }

    public static void beforeClientTick() {
        LeverDragClient.setControllableUseButtonHeld(isUseButtonDownNow());
    }

    public static void afterClientTick() {
        if (suppressVanillaUseTicks > 0) {
            suppressVanillaUseTicks--;
            LeverDragClient.releaseVanillaUseKey("Controllable right-click suppression");
        }
    }
}
