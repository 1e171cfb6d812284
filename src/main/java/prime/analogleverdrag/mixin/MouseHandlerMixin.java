/*
 * Intercepts the mouse-look turn so that while a lever drag takes the mouse movement, the camera
 * does not rotate.
 */
package prime.analogleverdrag.mixin;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import prime.analogleverdrag.client.LeverDragClient;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /**
     * Hands the mouse-look delta to an active drag, which then skips the player's turn.
     */
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void analogleverdrag$turnUnlessDragging(LocalPlayer player, double yaw, double pitch) {
        // A false result means no drag used the delta, so the player turns as in vanilla.
        if (!LeverDragClient.onMouseTurn(yaw, pitch)) {
            player.turn(yaw, pitch);
        }
    }
}
