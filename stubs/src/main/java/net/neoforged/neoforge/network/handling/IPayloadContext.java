// Stand-in of NeoForge's IPayloadContext: the receiving side's player.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        return CompletableFuture.runAsync(task, Runnable::run);
    }
}
