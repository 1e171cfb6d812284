/*
 * The central place for deciding which blocks are handled and for reading and writing their
 * signal. Identity checks compare the block's registry id with a fixed set of four ids. The
 * control type is circular for the crank and linear for every other block. The storage location is
 * looked up again on each call, with nothing cached. The two public setters differ only in the
 * update flags they pass to the shared writer, which decide how far a change spreads.
 */
package prime.analogleverdrag.util;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import prime.analogleverdrag.AnalogLeverDrag;

/**
 * Reads and writes the signal of the supported levers, matched by registry id only so that no
 * other mod's classes are needed. The signal is the block state's integer property "power" where
 * the block has one, else the block entity's int field "state".
 */
public final class LeverAccess {
    /**
     * How a lever is dragged: CIRCULAR is chosen only for the crank id, and LINEAR for every other
     * block.
     */
    public enum ControlType {
        LINEAR,
        CIRCULAR
    }

    private static final String DNDECOR_STEPPED_LEVER = "dndecor:stepped_lever";
    private static final String SUPPLEMENTARIES_CRANK = "supplementaries:crank";
    private static final String SIMULATED_THROTTLE_LEVER = "simulated:throttle_lever";
    /**
     * Set.of makes an immutable set and rejects duplicate entries.
     */
    private static final Set<String> KNOWN_SUPPORTED_IDS = Set.of(
            "create:analog_lever", DNDECOR_STEPPED_LEVER, SUPPLEMENTARIES_CRANK, SIMULATED_THROTTLE_LEVER);

    private LeverAccess() {
    }

    public static ResourceLocation getBlockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }

    /**
     * Used in log messages: the class's simple name and position, or "none" for no block entity.
     */
    public static String describeBlockEntity(BlockEntity blockEntity) {
        return blockEntity == null ? "none" : blockEntity.getClass().getSimpleName() + "@" + blockEntity.getBlockPos();
    }

    public static boolean isKnownSupportedBlock(BlockState state) {
        // A null state counts as unsupported rather than throwing.
        return state != null && KNOWN_SUPPORTED_IDS.contains(getBlockId(state).toString());
    }

    /**
     * The throttle lever is known, but it has a screen of its own: only its wheel compat uses it.
     */
    public static boolean isSupported(BlockState state) {
        return isKnownSupportedBlock(state) && !isSimulatedThrottleLever(state);
    }

    public static boolean isSimulatedThrottleLever(BlockState state) {
        return state != null && SIMULATED_THROTTLE_LEVER.equals(getBlockId(state).toString());
    }

    public static boolean isDnDecorSteppedLever(BlockState state) {
        return state != null && DNDECOR_STEPPED_LEVER.equals(getBlockId(state).toString());
    }

    public static ControlType getControlType(BlockState state) {
        // Unlike the checks above, this one needs a non-null state.
        return SUPPLEMENTARIES_CRANK.equals(getBlockId(state).toString()) ? ControlType.CIRCULAR : ControlType.LINEAR;
    }

    public static boolean canWriteSignal(BlockState state, BlockEntity blockEntity) {
        // True when either kind of storage exists; getSignal and writeSignal also prefer the
        // property when both are present.
        return findPowerProperty(state) != null || findStateField(blockEntity) != null;
    }

    /**
     * Returns 0 when the lever holds its signal in neither place.
     */
    public static int getSignal(BlockState state, BlockEntity blockEntity) {
        // The block state property wins over the block entity field.
        IntegerProperty power = findPowerProperty(state);
        if (power != null) {
            return state.getValue(power);
        }

        Field field = findStateField(blockEntity);
        try {
            // A missing field or a null block entity reads as 0.
            return field == null ? 0 : field.getInt(blockEntity);
        } catch (IllegalAccessException e) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] cannot read lever state of {}: {}", describeBlockEntity(blockEntity), e.toString());
            return 0;
        }
    }

    /**
     * Client side only: changes what the lever shows until the server's update arrives.
     */
    public static void setClientVisualSignal(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, int signal) {
        // Flag 2 sends the change to clients without notifying neighbours; on the client it only
        // alters what is shown.
        writeSignal(level, pos, state, blockEntity, signal, 2);
    }

    /**
     * Server side: the lever's real signal, sent to the clients and to the neighbouring blocks.
     */
    public static void setServerSignal(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, int signal) {
        // Flag 3 is 1 | 2: neighbour updates plus client sync.
        writeSignal(level, pos, state, blockEntity, signal, 3);
    }

    private static void writeSignal(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, int signal, int flags) {
        IntegerProperty power = findPowerProperty(state);
        if (power != null) {
            // setValue throws when signal is not one of the property's allowed values, so callers
            // clamp or wrap it first.
            level.setBlock(pos, state.setValue(power, signal), flags);
            return;
        }

        Field field = findStateField(blockEntity);
        if (field == null) {
            return;
        }
        try {
            // The field is written directly, so the steps below spread the change by hand.
            field.setInt(blockEntity, signal);
        } catch (IllegalAccessException e) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] cannot write lever state of {}: {}", describeBlockEntity(blockEntity), e.toString());
            return;
        }
        // setChanged marks the block entity as needing to be saved; sendBlockUpdated, with the
        // same old and new state, asks for the block to be resent to clients.
        blockEntity.setChanged();
        level.sendBlockUpdated(pos, state, state, flags);
        // Neighbours are notified only when bit 1 is set, which is the case for setServerSignal;
        // this matches what setBlock does on the property path.
        if ((flags & 1) != 0) {
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }

    private static IntegerProperty findPowerProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            // Matched by type and name rather than by a particular property instance, so any
            // block's own integer "power" property is found.
            if (property instanceof IntegerProperty power && "power".equals(property.getName())) {
                return power;
            }
        }
        return null;
    }

    private static Field findStateField(BlockEntity blockEntity) {
        // Walks from the concrete class up through its superclasses, because getDeclaredField sees
        // only fields declared on that one class; a null block entity skips the loop and yields
        // null.
        for (Class<?> type = blockEntity == null ? null : blockEntity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("state");
                // A field named "state" of another type is skipped and the search moves up a
                // level.
                if (field.getType() == int.class) {
                    // Needed to reach private fields; a RuntimeException thrown here, such as a
                    // refused module access, also moves the search to the superclass.
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException | RuntimeException ignored) {
                // Look in the superclass.
            }
        }
        return null;
    }
}
