// Stand-in of Minecraft's Level: blocks and block entities in maps, and the game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockGetter {
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private long gameTime;
    public int blockUpdates;
    public int neighborUpdates;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // Flag 1 updates the neighbours, flag 2 sends the change to the clients.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (state.isAir()) {
            blocks.remove(pos);
            blockEntities.remove(pos);
        } else {
            blocks.put(pos, state);
            if (old.getBlock() != state.getBlock() || !blockEntities.containsKey(pos)) {
                BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
                if (blockEntity == null) {
                    blockEntities.remove(pos);
                } else {
                    blockEntities.put(pos, blockEntity);
                }
            }
        }
        if ((flags & 1) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        if ((flags & 2) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        // Always true, even when the state is unchanged; the game returns false then.
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Only counts calls; nothing reaches clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates++;
    }

    /**
     * Only counts calls; unlike the game, neighbours are not notified.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        neighborUpdates++;
    }
}
