/*
 * Checks the drag mod alongside two other mods: a controller's Use button and a throttle lever.
 * The first test holds the pad button, then counts player swings and cancelled right clicks to see
 * whether a session survives, how it ends and whether vanilla Use stays quiet. The second test
 * opens wheel control on the throttle with a toggle click and scrolls it.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mrcrayfish.controllable.client.binding.ButtonBindings;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;

class CompatTest extends HostTestBase {

    @Test
    void theControllersUseButtonKeepsAHoldDragAliveAndSuppressesItsClicks() {
        place("create:analog_lever", 0);
        ButtonBindings.USE_ITEM.setPressed(true);
        try {
            // The swing count right after the press is the baseline. The client swings only for a
            // right click that was cancelled with SUCCESS, so an unchanged count means no new
            // open.
            press();
            int swings = minecraft.player.swingCount;
            ticks(8);
            assertTrue(LeverDragClient.isActive());
            assertEquals(swings, minecraft.player.swingCount, "held by the controller past the GLFW check, never restarted");
            ButtonBindings.USE_ITEM.setPressed(false);
            ticks(1);
            assertEquals(swings + 1, minecraft.player.swingCount,
                    "released, the GLFW check ended the session (ALD's own held-button latch opened the next)");
            release();
            assertFalse(LeverDragClient.isActive());

            List<Boolean> cancelled = recordCancellation(PlayerInteractEvent.RightClickBlock.class);
            ButtonBindings.USE_ITEM.setPressed(true);
            // The queued Use click is consumed on the next tick and posted as one RightClickBlock,
            // which the mod must cancel while the pad button is held.
            KeyMapping.click(minecraft.options.keyUse.getKey());
            ticks(1);
            assertEquals(List.of(true), cancelled);
            minecraft.options.keyUse.setDown(true);
            ticks(1);
            assertFalse(minecraft.options.keyUse.isDown(), "the vanilla Use key is kept released");
        } finally {
            // USE_ITEM is static, so a pad left pressed would leak into later tests of this class.
            ButtonBindings.USE_ITEM.setPressed(false);
        }
    }

    @Test
    void aToggleClickOpensWheelControlOfTheThrottleLever() {
        ClientConfig.TOGGLE_INTERACTION.set(true);
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        List<Boolean> cancelled = recordCancellation(InputEvent.MouseButton.Pre.class);
        place("simulated:throttle_lever", 5);
        press();
        assertFalse(LeverDragClient.isActive(), "the throttle gets no drag session");
        scroll(1.0);
        scroll(1.0);
        // Two notches raise the throttle from 5 to 7.
        assertEquals(7, serverSignal());
        release();
        press();
        scroll(1.0);
        assertEquals(7, serverSignal(), "closed: the wheel leaves the throttle alone");
        assertEquals(List.of(true, true, true), cancelled, "the press, its release and the closing press are consumed");
    }
}
