/*
 * Covers the core drag session. A held Use press or a toggle click opens it, mouse movement steps
 * the server's signal, and a release or the next click ends it. Further tests check when a held
 * Use opens, that a disabled lever type gets vanilla handling, how a wall mount and wrench
 * inversion change direction, where a lever keeps its signal, and the inversion arithmetic.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;
import standin.OtherMods;

class LeverDragTest extends HostTestBase {

    /**
     * Places the lever at 0, drags it 20 px up four times and returns the server signal after each
     * move. On the way it checks that the press opened a session and the release closed it.
     */
    private List<Integer> dragUpAndRelease(String id) {
        place(id, 0);
        press();
        assertTrue(LeverDragClient.isActiveAt(LEVER), "a Use press on the lever starts a session");
        List<Integer> signals = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            moveMouse(0, -20);
            signals.add(serverSignal());
        }
        release();
        assertFalse(LeverDragClient.isActive(), "releasing Use stops the session");
        return signals;
    }

    @Test
    void holdDragRaisesTheServerSignalStepByStep() {
        assertEquals(List.of(1, 2, 3, 4), dragUpAndRelease("create:analog_lever"));
        assertEquals(List.of(1, 2, 3, 4), dragUpAndRelease("dndecor:stepped_lever"));
    }

    @Test
    void toggleInteractionOpensOnOneClickAndClosesOnTheNext() {
        ClientConfig.TOGGLE_INTERACTION.set(true);
        place("create:analog_lever", 0);
        press();
        release();
        ticks(5);
        assertTrue(LeverDragClient.isToggleModeActive());
        moveMouse(0, -20);
        assertEquals(1, serverSignal());
        press();
        assertFalse(LeverDragClient.isActive());
    }

    @Test
    void heldUseStartsOnHoverAndWaitsForTheItemCooldown() {
        place("create:analog_lever", 0);
        // At yaw 90 the look runs along negative x, so the crosshair leaves the lever.
        minecraft.player.setYRot(90.0F);
        ticks(1);
        press();
        ticks(6);
        assertFalse(LeverDragClient.isActive(), "the crosshair is off the lever");
        minecraft.player.setYRot(0.0F);
        // Use stays held from the earlier press, so turning back onto the lever must open a
        // session within five ticks with no new click.
        assertTrue(ticksUntilActive(6) <= 5, "moving the crosshair onto the lever starts a session");
        release();

        hold("supplementaries:crank");
        // A 10 tick cooldown on the held crank item delays the open: it must come after tick 10
        // and before the limit of 20.
        minecraft.player.getCooldowns().addCooldown(minecraft.player.getMainHandItem().getItem(), 10);
        press();
        assertFalse(LeverDragClient.isActive(), "the open waits while the cooldown runs");
        int ticks = ticksUntilActive(20);
        assertTrue(ticks >= 10 && ticks < 20, "the open happens once the cooldown has passed, after " + ticks);
        assertTrue(LeverDragClient.isActiveAt(LEVER));
    }

    /**
     * Ticks one at a time until a session opens and returns the count. It stops at the limit, so a
     * session that never opens returns the limit instead of looping forever.
     */
    private static int ticksUntilActive(int limit) {
        int ticks = 0;
        while (!LeverDragClient.isActive() && ticks < limit) {
            ticks(1);
            ticks++;
        }
        return ticks;
    }

    @Test
    void aDisabledLeverTypeIsLeftToVanilla() {
        ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.set(false);
        List<Boolean> cancelled = recordCancellation(PlayerInteractEvent.RightClickBlock.class);
        place("create:analog_lever", 0);
        press();
        ticks(1);
        assertFalse(LeverDragClient.isActive());
        assertEquals(List.of(false), cancelled);
    }

    @Test
    void aWallMountedLeverDragsTheOtherWayUnlessTheWrenchInvertsItToo() {
        BlockState wall = place("dndecor:stepped_lever", 8).setValue(OtherMods.FACE, AttachFace.WALL);
        // The wall state is built from the placed one, so it carries the signal 8.
        host.place(LEVER, wall);
        press();
        moveMouse(0, -20);
        assertEquals(7, serverSignal(), "moving up lowers a wall-mounted lever");
        release();

        hold("create:wrench");
        // A wrench click inverts the handle at 7, giving an output of 15 - 7 = 8.
        press();
        release();
        assertEquals(8, serverSignal(), "the wrench inverted 7 to 8");
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The upward drag now moves the handle down from 7 to 6, and inverted it outputs 15 - 6 =
        // 9, one more than 8.
        press();
        moveMouse(0, -20);
        assertEquals(9, serverSignal(), "wall and wrench together drag the normal way");
    }

    @Test
    void theSignalLivesInPowerOrInTheBlockEntityStateField() {
        BlockState crank = place("supplementaries:crank", 5);
        // The crank keeps its signal in the block state, so a null block entity is enough; the
        // analog lever reads its block entity.
        assertEquals(5, LeverAccess.getSignal(crank, null));
        BlockState analog = place("create:analog_lever", 6);
        assertEquals(6, LeverAccess.getSignal(analog, minecraft.level.getBlockEntity(LEVER)));
        assertFalse(LeverAccess.canWriteSignal(analog, null), "a supported id with neither place");
        assertEquals(0, LeverAccess.getSignal(analog, null));
    }

    @Test
    void inversionMapsHandleAndOutputBothWays() {
        BlockState stepped = place("dndecor:stepped_lever", 0);
        assertEquals(4, WrenchInvertState.visualToOutput(minecraft.level, LEVER, stepped, 4));
        assertTrue(WrenchInvertState.toggle(minecraft.level, LEVER, stepped));
        // Toggling on the client level turns handle 4 into output 15 - 4 = 11, and outputToVisual
        // maps 11 back to 4.
        assertEquals(11, WrenchInvertState.visualToOutput(minecraft.level, LEVER, stepped, 4));
        assertEquals(4, WrenchInvertState.outputToVisual(minecraft.level, LEVER, stepped, 11));
        assertFalse(WrenchInvertState.isInverted(host.server.overworld(), LEVER, stepped), "each level keeps its own");
        BlockState crank = place("supplementaries:crank", 0);
        // The position is still marked in the client level, but a crank is not invertible, so
        // isInverted gives false.
        assertFalse(WrenchInvertState.isInverted(minecraft.level, LEVER, crank), "only the stepped lever inverts");
        // Clears the client-level mark because the map is static and later tests in this class
        // reuse the same position.
        WrenchInvertState.set(minecraft.level, LEVER, stepped, false);
    }
}
