// Stand-in of the Minecraft client: its state, the tick's Use handling and the crosshair pick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class Minecraft {
    private static final double REACH = 4.5;
    private static Minecraft instance;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    private final Window window;
    private final MinecraftServer singleplayerServer;
    private int rightClickDelay;

    public Minecraft(Window window, MinecraftServer singleplayerServer) {
        instance = this;
        this.window = window;
        this.singleplayerServer = singleplayerServer;
        mouseHandler.setup(window.getWindow());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void tick() {
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        if (level != null && player != null) {
            level.tickTime();
            player.getCooldowns().tick();
            pick();
            if (screen == null) {
                while (options.keyUse.consumeClick()) {
                    startUseItem();
                }
                if (options.keyUse.isDown() && rightClickDelay == 0) {
                    startUseItem();
                }
            }
        }
        // Only the Post event is posted here; NeoForge's client also posts ClientTickEvent.Pre at
        // the start of each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void startUseItem() {
        rightClickDelay = 4;
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hit.getBlockPos()));
            // Nothing follows an uncancelled RightClickBlock here, while Minecraft goes on to use
            // the block and the held item.
            if (event.isCanceled() && event.getCancellationResult() == InteractionResult.SUCCESS) {
                player.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    // Marches along the player's look until the first block that is not air.
    public void pick() {
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        BlockPos last = null;
        // Steps 0.01 blocks along the look and ignores entities, while Minecraft's pick clips the
        // exact ray against block shapes and entities.
        for (double distance = 0.0; distance <= REACH; distance += 0.01) {
            Vec3 at = new Vec3(player.getX() + look.x * distance, player.getEyeY() + look.y * distance,
                    player.getZ() + look.z * distance);
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (!level.getBlockState(pos).isAir()) {
                Direction face = Direction.UP;
                for (Direction direction : Direction.values()) {
                    face = pos.relative(direction).equals(last) ? direction : face;
                }
                hitResult = new BlockHitResult(at, face, pos, false);
                return;
            }
            last = pos;
        }
        hitResult = BlockHitResult.miss(new Vec3(0.0, 0.0, 0.0), Direction.UP, last);
    }
}
