/*
 * Mixin on block states that hooks the returns of getSignal and getDirectSignal so both pass
 * through one shared helper. The helper acts only when the getter is a Level and the state passes
 * LeverAccess.isDnDecorSteppedLever and WrenchInvertState.isInverted. It then replaces vanilla's
 * value with WrenchInvertState.visualToOutput applied to LeverAccess.getSignal. The direct-signal
 * hook first drops sides other than the attached one for states with ATTACH_FACE.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class RedstoneSignalMixin {

    /**
     * With require = 0, Mixin does not fail when no target is found. At RETURN, cir already holds
     * vanilla's value, which the helper may overwrite because cancellable is true.
     */
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true, require = 0)
    private void analogleverdrag$invertDnDecorSignal(BlockGetter level, BlockPos pos, Direction direction,
                                                     CallbackInfoReturnable<Integer> cir) {
        analogleverdrag$applyDnDecorWrenchInversion(level, pos, cir);
    }

    /**
     * Direct signals get the same inversion so weak and strong power stay consistent, but only
     * towards the block the lever is attached to: the other sides keep the vanilla value.
     */
    @Inject(method = "getDirectSignal", at = @At("RETURN"), cancellable = true, require = 0)
    private void analogleverdrag$invertDnDecorDirectSignal(BlockGetter level, BlockPos pos, Direction direction,
                                                           CallbackInfoReturnable<Integer> cir) {
        BlockState state = (BlockState) (Object) this;
        // For example, a FLOOR-attached state queried with NORTH keeps its vanilla value, while UP
        // goes on to the helper. States without ATTACH_FACE skip this filter.
        if (state.hasProperty(BlockStateProperties.ATTACH_FACE) && direction != analogleverdrag$attachedDirection(state)) {
            return;
        }
        analogleverdrag$applyDnDecorWrenchInversion(level, pos, cir);
    }

    // The side a face-attached block strongly powers: the block it hangs on.
    private static Direction analogleverdrag$attachedDirection(BlockState state) {
        // The switch covers FLOOR, CEILING and WALL and has no default; WALL reads
        // HORIZONTAL_FACING.
        return switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        };
    }

    // Replaces the emitted signal of a wrench-inverted stepped lever with its logical (inverted) output.
    private void analogleverdrag$applyDnDecorWrenchInversion(BlockGetter blockGetter, BlockPos pos,
                                                             CallbackInfoReturnable<Integer> cir) {
        // WrenchInvertState needs a Level, so any other BlockGetter or a null pos leaves the
        // vanilla result.
        if (!(blockGetter instanceof Level level) || pos == null) {
            return;
        }

        BlockState state = (BlockState) (Object) this;
        if (!LeverAccess.isDnDecorSteppedLever(state) || !WrenchInvertState.isInverted(level, pos, state)) {
            return;
        }

        // getBlockEntity may return null here; the value is passed to LeverAccess.getSignal as it
        // is.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        int physicalSignal = LeverAccess.getSignal(state, blockEntity);
        int logicalSignal = WrenchInvertState.visualToOutput(level, pos, state, physicalSignal);
        cir.setReturnValue(logicalSignal);
    }
}
