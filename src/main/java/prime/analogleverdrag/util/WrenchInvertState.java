package prime.analogleverdrag.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The lever positions whose output a wrench has inverted, kept per Level so that the client and
 * the server each hold their own. An inverted lever emits 15 minus its handle position.
 */
public final class WrenchInvertState {
    private static final Map<Level, Set<BlockPos>> INVERTED = Collections.synchronizedMap(new WeakHashMap<>());

    private WrenchInvertState() {
    }

    /**
     * Only the stepped lever: RedstoneSignalMixin inverts no other lever's output.
     */
    public static boolean isInvertible(BlockState state) {
        return LeverAccess.isDnDecorSteppedLever(state);
    }

    public static boolean isInverted(Level level, BlockPos pos, BlockState state) {
        return isInvertible(state) && positions(level).contains(pos);
    }

    public static void set(Level level, BlockPos pos, BlockState state, boolean inverted) {
        if (inverted && isInvertible(state)) {
            positions(level).add(pos.immutable());
        } else {
            positions(level).remove(pos);
        }
    }

    public static boolean toggle(Level level, BlockPos pos, BlockState state) {
        boolean inverted = !isInverted(level, pos, state);
        set(level, pos, state, inverted);
        return inverted;
    }

    public static int visualToOutput(Level level, BlockPos pos, BlockState state, int visualSignal) {
        return isInverted(level, pos, state) ? 15 - visualSignal : visualSignal;
    }

    /**
     * 15 - v is its own inverse, so both directions use the same rule.
     */
    public static int outputToVisual(Level level, BlockPos pos, BlockState state, int outputSignal) {
        return visualToOutput(level, pos, state, outputSignal);
    }

    private static Set<BlockPos> positions(Level level) {
        return INVERTED.computeIfAbsent(level, key -> ConcurrentHashMap.newKeySet());
    }
}
