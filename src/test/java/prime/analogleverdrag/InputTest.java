/*
 * Checks how a session takes over input. Mouse movement drives the lever instead of the camera,
 * the wheel steps levers when wheel control is on, and the overlay draws the live value only while
 * a session runs.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.config.ClientConfig;

class InputTest extends HostTestBase {

    @Test
    void aSessionTakesTheMouseMovementInsteadOfTheCamera() {
        place("create:analog_lever", 0);
        press();
        // 40 px up makes two 20 px steps, taking the lever from 0 to 2.
        moveMouse(50, -40);
        assertEquals(2, serverSignal());
        assertEquals(0.0F, minecraft.player.getYRot(), "the turn was skipped");
        assertEquals(0.0F, minecraft.player.getXRot());
        release();

        // The same move now turns the player at 0.15 degrees per pixel: 50 px gives 7.5 of yaw and
        // 40 px up gives -6 of pitch.
        moveMouse(50, -40);
        assertEquals(7.5F, minecraft.player.getYRot(), 0.001F, "outside a session the mouse turns the player");
        assertEquals(-6.0F, minecraft.player.getXRot(), 0.001F);
    }

    @Test
    void wheelControlStepsCranksWithWrapAndLinearLeversWithClamp() {
        ClientConfig.USE_MOUSE_WHEEL_CONTROL.set(true);
        place("supplementaries:crank", 14);
        press();
        moveMouse(0, -100);
        assertEquals(14, serverSignal(), "with wheel control the mouse movement is ignored");
        for (int i = 0; i < 3; i++) {
            // The crank wraps through 14, 15, 0 and 1.
            scroll(1.0);
        }
        assertEquals(1, serverSignal());
        release();

        place("create:analog_lever", 14);
        press();
        for (int i = 0; i < 3; i++) {
            // The analog lever clamps: 14, 15, 15, 15.
            scroll(1.0);
        }
        assertEquals(15, serverSignal());
    }

    @Test
    void theOverlayDrawsTheSessionValueAndNothingWithoutASession() {
        assertEquals(List.of(), host.frame().drawn);
        place("dndecor:stepped_lever", 6);
        press();
        // 20 px up steps the stepped lever from 6 to 7, the value the overlay must show.
        moveMouse(0, -20);
        GuiGraphics graphics = host.frame();
        assertEquals(7, LeverDragClient.getSignal());
        assertTrue(graphics.drawn.stream().anyMatch(line -> line.startsWith("text 7 ")), graphics.drawn.toString());
        assertNotEquals(List.of(), graphics.drawn.stream().filter(line -> line.startsWith("fill")).toList());
    }
}
