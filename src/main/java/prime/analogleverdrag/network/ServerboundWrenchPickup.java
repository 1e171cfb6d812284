/*
 * Client request to pick up a lever with a wrench: the server removes the block, adds one item of
 * it to the player's inventory and clears its inversion.
 */
package prime.analogleverdrag.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.util.WrenchInvertState;

public record ServerboundWrenchPickup(BlockPos pos) implements CustomPacketPayload {
    public static final Type<ServerboundWrenchPickup> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(AnalogLeverDrag.MODID, "wrench_pickup"));
    /**
     * The payload is only a position, so its codec is BlockPos's codec mapped to and from the
     * record.
     */
    public static final StreamCodec<ByteBuf, ServerboundWrenchPickup> STREAM_CODEC = BlockPos.STREAM_CODEC.map(
            ServerboundWrenchPickup::new, ServerboundWrenchPickup::pos);

    @Override
    public Type<ServerboundWrenchPickup> type() {
        return TYPE;
    }

    /**
     * Removes the lever, gives the player its item and forgets its inversion.
     */
    public static void handle(ServerboundWrenchPickup payload, IPayloadContext context) {
        ServerLevers.onKnownLever(context, payload.pos(), "WrenchPickup", (level, state, blockEntity) -> {
            // state was read before removal, so the lines below still see the lever's block.
            level.removeBlock(payload.pos(), false);
            // removeBlock drops nothing itself, so this single stack is the only item the pickup
            // yields.
            context.player().getInventory().add(new ItemStack(state.getBlock().asItem()));
            WrenchInvertState.set(level, payload.pos(), state, false);
        });
    }
}
