/*
 * Lets the mouse wheel set the signal of a Simulated throttle lever while toggle interaction and
 * wheel control are both on. The only state is openPos. A Use press either clears openPos or sets
 * it to the throttle under the crosshair. While it is set, each wheel event updates the client's
 * copy of the signal at once and sends the new absolute value to the server as a
 * ServerboundSetLeverSignal.
 */
package prime.analogleverdrag.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.util.LeverAccess;

/**
 * Mouse-wheel control of Simulated's throttle lever, which keeps its own screen otherwise: in
 * toggle mode with wheel control, one click opens wheel control of it and the next click closes it.
 */
public final class SimulatedThrottleWheelCompat {
    /**
     * Position of the throttle under wheel control, or null when there is none; it is stored
     * immutable so the hit result's position object cannot change it later.
     */
    private static BlockPos openPos;

    private SimulatedThrottleWheelCompat() {
    }

    /**
     * Returns true when the press was consumed: it closed the open throttle, or opened the one
     * under the crosshair within 4 blocks.
     */
    public static boolean handleToggleUsePress() {
        // Unless both settings are on, the press is returned unused for normal handling.
        if (!ClientConfig.TOGGLE_INTERACTION.get() || !ClientConfig.USE_MOUSE_WHEEL_CONTROL.get()) {
            return false;
        }

        // While a throttle is open, any press closes it, wherever the crosshair points.
        if (openPos != null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT throttle wheel control closed pos={}", openPos);
            openPos = null;
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || !(minecraft.hitResult instanceof BlockHitResult blockHit)
                || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            return false;
        }

        BlockPos pos = blockHit.getBlockPos();
        BlockState state = minecraft.level.getBlockState(pos);
        // 16.0 is a squared distance, so the reach is 4 blocks measured to the block's centre.
        if (!LeverAccess.isSimulatedThrottleLever(state) || !LeverAccess.canWriteSignal(state, minecraft.level.getBlockEntity(pos))
                || minecraft.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 16.0) {
            return false;
        }

        openPos = pos.immutable();
        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT throttle wheel control opened pos={}", openPos);
        return true;
    }

    public static boolean shouldKeepThrottleOpenOnUseRelease() {
        return openPos != null;
    }

    /**
     * Steps the open throttle like LeverDragClient's wheel rule, clamped to 0..15.
     */
    public static boolean onMouseScroll(double scrollDelta) {
        Minecraft minecraft = Minecraft.getInstance();
        // Control is dropped when the level is gone or the block at openPos is no longer a
        // throttle, for example after it was broken; the scroll is then left to vanilla.
        if (openPos == null || minecraft.level == null || !LeverAccess.isSimulatedThrottleLever(minecraft.level.getBlockState(openPos))) {
            openPos = null;
            return false;
        }

        // A near-zero delta is still reported as used, so the wheel does not fall through to
        // vanilla while control is open.
        if (Math.abs(scrollDelta) < 0.0001) {
            return true;
        }

        // Each event moves at least 1 step and at most 15: a delta of 0.3 gives 1, and 2.6 gives
        // 3.
        int steps = Math.max(1, Math.min(15, (int) Math.round(Math.abs(scrollDelta))));
        BlockState state = minecraft.level.getBlockState(openPos);
        BlockEntity blockEntity = minecraft.level.getBlockEntity(openPos);
        // The result is clamped, not wrapped: at 14, a scroll up of 3 gives 15, and at 1, a scroll
        // down of 2 gives 0.
        int signal = Mth.clamp(LeverAccess.getSignal(state, blockEntity) + (scrollDelta > 0.0 ? steps : -steps), 0, 15);
        LeverAccess.setClientVisualSignal(minecraft.level, openPos, state, blockEntity, signal);
        // The server handler reads this value as the lever's logical output and maps it through
        // any wrench inversion.
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(openPos, signal));
        return true;
    }
}
