package prime.analogleverdrag;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;
import standin.Host;

/**
 * Runs the mod in the stand-in host as a player would: GLFW-callback input, crosshair and ticks.
 * Surefire gives each test class a fresh JVM, so the mod's static state starts clean.
 */
abstract class HostTestBase {
    static final BlockPos LEVER = Host.IN_FRONT;
    static Host host;
    static Minecraft minecraft;
    static long window;
    private double cursorX;
    private double cursorY;

    @BeforeAll
    static void boot() throws Exception {
        host = Host.start();
        minecraft = host.minecraft;
        window = minecraft.getWindow().getWindow();
    }

    @AfterEach
    void resetPlayerAndConfigs() {
        if (LeverDragClient.isActive()) {
            LeverDragClient.stop("test over");
        }
        release();
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        minecraft.player.setShiftKeyDown(false);
        minecraft.player.setYRot(0.0F);
        minecraft.player.setXRot(0.0F);
        ClientConfig.TOGGLE_INTERACTION.set(false);
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(false);
        ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.set(true);
        CommonConfig.FAIR_CRANK_MODE.set(false);
        ticks(6);
    }

    /**
     * Places the lever in front of the player in both levels, with the given signal.
     */
    static BlockState place(String id, int signal) {
        BlockState state = host.place(LEVER, id);
        LeverAccess.setServerSignal(host.server.overworld(), LEVER, state,
                host.server.overworld().getBlockEntity(LEVER), signal);
        LeverAccess.setServerSignal(minecraft.level, LEVER, minecraft.level.getBlockState(LEVER),
                minecraft.level.getBlockEntity(LEVER), signal);
        return minecraft.level.getBlockState(LEVER);
    }

    static void press() {
        minecraft.mouseHandler.onPress(window, 1, InputConstants.PRESS, 0);
    }

    static void release() {
        minecraft.mouseHandler.onPress(window, 1, InputConstants.RELEASE, 0);
    }

    static void scroll(double notches) {
        minecraft.mouseHandler.onScroll(window, 0.0, notches);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    static void hold(String itemId) {
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId))));
    }

    /**
     * Moves the cursor by the given pixels; the first callback only gives the handler its baseline.
     */
    void moveMouse(double dx, double dy) {
        minecraft.mouseHandler.onMove(window, cursorX, cursorY);
        cursorX += dx;
        cursorY += dy;
        minecraft.mouseHandler.onMove(window, cursorX, cursorY);
    }

    /**
     * The lever's redstone output on the server, through BlockState.getSignal and so the mixin.
     */
    static int serverSignal() {
        ServerLevel level = host.server.overworld();
        return level.getBlockState(LEVER).getSignal(level, LEVER, Direction.NORTH);
    }

    /**
     * Records, after every other listener, whether each event of the type was cancelled.
     */
    static <T extends Event & ICancellableEvent> List<Boolean> recordCancellation(Class<T> type) {
        List<Boolean> cancelled = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, type, event -> cancelled.add(event.isCanceled()));
        return cancelled;
    }
}
