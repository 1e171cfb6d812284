// Stand-in of the integrated server: one level with one player.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel();
    public final ServerPlayer player = new ServerPlayer(overworld);

    public ServerLevel overworld() {
        return overworld;
    }

    public void tick() {
        overworld.tickTime();
    }
}
