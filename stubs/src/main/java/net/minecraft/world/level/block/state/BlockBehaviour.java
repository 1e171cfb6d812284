// Stand-in of Minecraft's BlockBehaviour and its BlockStateBase (the redstone mixin's target).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        private final Block block;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block block, Map<Property<?>, Comparable<?>> values) {
            this.block = block;
            this.values = values;
        }

        public Block getBlock() {
            return block;
        }

        public boolean isAir() {
            return block == Blocks.AIR;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
            }
            return property.getValueClass().cast(values.get(property));
        }

        /**
         * A new object per call, even for a property the block lacks; the game throws then and
         * reuses cached states.
         */
        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
            changed.put(property, value);
            return new BlockState(block, changed);
        }

        /**
         * Always a full cube; the game asks the block.
         */
        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return Shapes.block();
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return block.getSignal((BlockState) this, level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return block.getDirectSignal((BlockState) this, level, pos, direction);
        }
    }
}
