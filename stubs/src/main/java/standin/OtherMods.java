// Stand-in host: the other mods' levers and the Create wrench, known to the mod by registry id only.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class OtherMods {
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
    public static final Property<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    // A lever whose handle position is its redstone output: the "power" property, or for the analog
    // lever the block entity's int field "state". A face-attached lever strongly powers only the
    // block it hangs on.
    public static class Lever extends Block {
        /**
         * These levers have no use handler, so a right click leaves their output unchanged,
         * whereas in their own mods clicking moves the handle and the signal.
         */
        Lever(Property<?>... properties) {
            super(properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return state.getProperties().contains(POWER) ? null : new AnalogLeverBlockEntity(pos);
        }

        @Override
        public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return level.getBlockEntity(pos) instanceof AnalogLeverBlockEntity lever ? lever.state : state.getValue(POWER);
        }

        @Override
        public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            if (!state.getProperties().contains(FACE)) {
                return getSignal(state, level, pos, direction);
            }
            Direction attached = switch (state.getValue(FACE)) {
                case FLOOR -> Direction.UP;
                case CEILING -> Direction.DOWN;
                case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            };
            return attached == direction ? getSignal(state, level, pos, direction) : 0;
        }
    }

    public static class AnalogLeverBlockEntity extends BlockEntity {
        private int state;

        AnalogLeverBlockEntity(BlockPos pos) {
            super(pos);
        }
    }

    static void register() {
        register("create:analog_lever", new Lever());
        register("dndecor:stepped_lever", new Lever(POWER, FACE, BlockStateProperties.HORIZONTAL_FACING));
        register("supplementaries:crank", new Lever(POWER));
        register("simulated:throttle_lever", new Lever(POWER));
        // A bare Item here; Create's wrench rotates and dismantles blocks when used.
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("create:wrench"), new Item());
    }

    private static void register(String id, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse(id), block);
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), new Item());
    }
}
