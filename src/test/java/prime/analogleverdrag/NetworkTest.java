/*
 * Checks lever changes the server must carry out: wrench inversion and wrench pickup of the
 * stepped lever, fair crank mode stepping by ticks, crank stepping by mouse angle, and a session
 * that opens on the server's own signal.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.util.LeverAccess;
import standin.OtherMods;

class NetworkTest extends HostTestBase {

    @Test
    void theWrenchInvertsTheSteppedLeverAndShiftPicksItUp() throws InterruptedException {
        place("dndecor:stepped_lever", 4);
        hold("create:wrench");
        // A wrench click on the stepped lever at 4 inverts its server output to 15 - 4 = 11.
        press();
        release();
        assertEquals(11, serverSignal(), "the inverted lever emits 15 - 4");
        ServerLevel level = host.server.overworld();
        // The inverted value also shows in strong power, but only for the UP query.
        assertEquals(11, level.getBlockState(LEVER).getDirectSignal(level, LEVER, Direction.UP), "strong power to the floor");
        assertEquals(0, level.getBlockState(LEVER).getDirectSignal(level, LEVER, Direction.NORTH), "and to no other side");
        assertEquals(4, host.server.overworld().getBlockState(LEVER).getValue(OtherMods.POWER), "the handle stays");
        // Waits in real time, not ticks, before the second wrench click, which turns the inversion
        // off and brings the output back to 4.
        Thread.sleep(160);
        press();
        release();
        assertEquals(4, serverSignal());

        // Sneaking with the wrench must, within one tick, remove the lever from the server and put
        // its item in the first inventory slot.
        minecraft.player.setShiftKeyDown(true);
        press();
        ticks(1);
        assertTrue(host.server.overworld().getBlockState(LEVER).isAir(), "the lever is gone from the server");
        assertEquals("dndecor:stepped_lever", BuiltInRegistries.ITEM.getKey(
                host.server.player.getInventory().items.get(0).getItem()).toString());
    }

    /**
     * Moves the mouse 4 px right and 4 px up each tick for 12 ticks, recording the server signal
     * only when it changes, so each distinct step appears once.
     */
    private List<Integer> crankFor12Ticks() {
        List<Integer> signals = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            moveMouse(4, -4);
            ticks(1);
            if (signals.isEmpty() || signals.get(signals.size() - 1) != serverSignal()) {
                signals.add(serverSignal());
            }
        }
        return signals;
    }

    @Test
    void fairCrankModeStepsOncePerFourTicksAndWraps() {
        ClientConfig.TOGGLE_INTERACTION.set(true);
        CommonConfig.FAIR_CRANK_MODE.set(true);
        place("supplementaries:crank", 14);
        press();
        release();
        // Twelve ticks at one step per four ticks give three steps from 14, wrapping past 15 to 0.
        assertEquals(List.of(14, 15, 0, 1), crankFor12Ticks());
        assertEquals(1, LeverDragClient.getSignal());
    }

    @Test
    void withoutFairModeTheCrankFollowsTheMouseByAngle() {
        place("supplementaries:crank", 0);
        press();
        moveMouse(30, 0);
        assertEquals(1, serverSignal());
        // The crank follows angle, not distance: 30 px gives one step, and a far larger move
        // reaches only 4, a quarter of the 16 positions.
        moveMouse(1000, 0);
        assertEquals(4, serverSignal(), "a quarter turn");
    }

    @Test
    void anOpeningSessionShowsTheServersSignalUntilTheDragChangesIt() {
        place("create:analog_lever", 3);
        BlockState state = host.server.overworld().getBlockState(LEVER);
        // The server now holds 9 while the client was placed with 3, so opening must pick up the
        // server's value.
        LeverAccess.setServerSignal(host.server.overworld(), LEVER, state, host.server.overworld().getBlockEntity(LEVER), 9);
        press();
        assertEquals(9, LeverDragClient.getSignal());
        assertEquals(9, LeverAccess.getSignal(state, minecraft.level.getBlockEntity(LEVER)), "the client lever shows it too");
        // The drag then steps from 9, not 3, to 10.
        moveMouse(0, -20);
        assertEquals(10, serverSignal());
    }
}
