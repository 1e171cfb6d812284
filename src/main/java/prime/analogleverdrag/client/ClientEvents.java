package prime.analogleverdrag.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.compat.ControllableCompat;
import prime.analogleverdrag.client.compat.SimulatedThrottleWheelCompat;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.network.ServerboundLeverDragState;
import prime.analogleverdrag.network.ServerboundWrenchPickup;
import prime.analogleverdrag.util.LeverAccess;

/**
 * All state here is static and shared by the right-click, mouse-button and client-tick handlers,
 * so every path that consumes or bypasses a Use press must leave these flags consistent for the
 * others.
 */
public final class ClientEvents {
    // After Shift + wrench pickup, Create UI/world code can leave vanilla's use-key
    // transition in a held-ish state. When true, we only re-enable hover-start for
    // the same supported lever after the physical Use mouse button is released.
    private static boolean suppressHeldHoverStart;

    // Tracks the physical right-click/use mouse button, not merely "is an ALD
    // block under the crosshair". This lets click-cancellation keep working even
    // if the target was lost for one tick because of click animation, wrench UI,
    // selected-block caching, or rays passing through Create shape events.
    private static boolean wasUseButtonDown;
    /**
     * Set on a physical Use press and cleared on its release. isUseMouseButtonDown trusts it even
     * when the GLFW poll reports the button released, so a path that forgets to clear it keeps ALD
     * seeing a held button.
     */
    private static boolean useMouseButtonHeld;

    // Vanilla's Minecraft.startUseItem() falls back to null/MISS when the
    // client item-use cooldown is still active, including cooldowns applied by
    // Create tools. When that happens, vanilla sends no right-click interaction
    // packet for the server event, but some interfaces still rely on the held
    // right-click button being re-evaluated later. Keep a tiny ALD-only retry:
    // if the Use key is still held and the same supported lever remains under
    // the crosshair, start the drag screen once the vanilla delay has expired.
    private static BlockPos pendingDelayedOpenPos;
    /**
     * Long.MIN_VALUE together with a null pendingDelayedOpenPos means nothing is pending.
     */
    private static long pendingDelayedOpenStartedAtTick = Long.MIN_VALUE;
    /**
     * Client ticks still to wait before the open is attempted; 0 when nothing is pending.
     */
    private static int pendingDelayedOpenRemainingTicks;

    private ClientEvents() {
    }

    /**
     * Only built by findSupportedWritable, so pos is always immutable and state is the block state
     * read at lookup time.
     */
    public static final class Target {
        public final BlockPos pos;
        public final BlockState state;

        private Target(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }

    /**
     * Order matters: a pending delayed open is checked first, then the target lookup, controller
     * suppression, Create wrench handling, toggle mode, and finally the held-button start.
     * Off-hand, server-side or screen-open events are left untouched.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // A repeat click on the pending position is consumed without opening. A pending position
        // that is no longer a supported writable lever drops the pending open, which also sends
        // the inactive drag-state packet.
        if (pendingDelayedOpenPos != null && pendingDelayedOpenPos.equals(event.getPos())) {
            Target pendingTarget = findTargetFromPos(minecraft, event.getPos());
            if (pendingTarget != null) {
                // When the Use key is already held and vanilla cancels the click
                // because item use cooldown is active, MouseHandler may do both
                // `click()` and, later in the same loop, `continueUseItem()`.
                // Do NOT open ALD here yet; only mark the click as consumed and
                // let the client-tick held-use retry open after the vanilla delay.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                suppressHeldHoverStart = false;
                useMouseButtonHeld = true;
                wasUseButtonDown = true;
                LeverDragClient.releaseVanillaUseKey("suppress vanilla click while ALD delayed-open is pending");
                return;
            }

            clearPendingDelayedOpen();
        }

        // The event position is tried first. The crosshair hit is the fallback, and it can also
        // match a supported block on the clicked face's neighbour.
        Target target = findTargetFromPos(minecraft, event.getPos());
        if (target == null && minecraft.hitResult instanceof BlockHitResult blockHit
                && minecraft.hitResult.getType() == HitResult.Type.BLOCK) {
            target = findTargetFromHit(minecraft, blockHit);
        }
        if (target == null) {
            return;
        }

        // Controllable/KubeJS/controller mods often inject a synthetic client
        // right-click while the physical Use mouse button is already held. If we
        // start ALD from that pulse, ALD can immediately stop on the first normal
        // tick and world UIs such as stepped-lever GUIs disappear before the
        // player sees them. The server still receives the per-command interact
        // packet, so cancelling the synthetic client event here is safe and keeps
        // other activation paths working.
        if (ControllableCompat.isUseButtonDownNow() || ControllableCompat.shouldSuppressVanillaUse()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // Blocks the held-hover start until the Use button is released, so this synthetic
            // pulse cannot start a session later in the same hold.
            suppressHeldHoverStart = true;
            ControllableCompat.suppressVanillaUseForAWhile();
            LeverDragClient.releaseVanillaUseKey("Controllable synthetic RightClickBlock suppressed");
            return;
        }

        BlockPos pos = target.pos;
        BlockState state = target.state;

        if (isCreateWrenchInMainHand(minecraft)) {
            if (isShiftDown(minecraft)) {
                // Shift + Create wrench is a pickup interaction: consume the
                // block interaction and send the pickup request ourselves.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                suppressHeldHoverStart = true;
                if (LeverDragClient.isActive()) {
                    LeverDragClient.releaseVanillaUseKey("Shift + Create wrench pickup");
                    LeverDragClient.stop("Shift + Create wrench pickup");
                }
                // The pickup goes to the resolved target position, which can be the face neighbour
                // rather than the clicked block.
                sendWrenchPickup(pos);
                minecraft.player.swing(InteractionHand.MAIN_HAND);
                return;
            }

            // Create right-click inversion is a Create-tool interaction, not an
            // ALD dragging interaction. Suppress this click so it does not fall
            // through to ALD's held-right-click drag screen detector.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            suppressHeldHoverStart = true;
            if (LeverDragClient.toggleWrenchInversion(pos, state, "PlayerInteractEvent.RightClickBlock Create wrench")) {
                minecraft.player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }

        // Returns without cancelling, so the event continues to other handlers and vanilla.
        if (ClientConfig.TOGGLE_INTERACTION.get()) {
            // In toggle mode, a normal right-click opens the ALD screen via
            // keybind/mouse handling. Do not open it a second time here.
            return;
        }

        // Important for hold-mode levers such as Create Analog Lever: if the Use
        // button is already held when the crosshair moves onto the block, there
        // may be no new right-click interaction event yet. In that case the held
        // button detector below owns the drag start.
        if (updateUseButtonAnchor(minecraft) && !suppressHeldHoverStart) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT RightClickBlock target pos={} block={} active={} canceledBefore={}",
                    pos, LeverAccess.getBlockId(state), LeverDragClient.isActive(), event.isCanceled());

            // Prevent the vanilla right-click action on the lever itself.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            suppressHeldHoverStart = false;

            // If a session is already active at this position, the click is only consumed.
            if (!LeverDragClient.isActiveAt(pos) && canOpenDragUiNow(minecraft)) {
                clearPendingDelayedOpen();
                startDragAt(pos, "PlayerInteractEvent.RightClickBlock");
            } else if (!LeverDragClient.isActiveAt(pos)) {
                // Vanilla Minecraft.startUseItem intentionally drops the item-use
                // when the item cooldown is active. Keep the ALD UI open once that
                // delay has expired instead of making the user release/press again.
                setPendingDelayedOpen(minecraft, pos);
            }
        }
    }

    /**
     * The anchor is updated every tick, even while a drag is active, so press and release edges
     * are tracked continuously. While a drag is active, neither the pending open nor the
     * held-hover start may run.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        ControllableCompat.beforeClientTick();
        LeverDragClient.tick();
        ControllableCompat.afterClientTick();

        Minecraft minecraft = Minecraft.getInstance();
        updateUseButtonAnchor(minecraft);

        if (LeverDragClient.isActive()) {
            return;
        }

        // A pending open owns the hold: it returns true while waiting, which keeps the held-hover
        // fallback from starting a second session.
        if (tryStartPendingDelayedOpen()) {
            return;
        }

        // Fallback for the Create Analog Lever rule and other hold-mode levers:
        // if a right mouse button is already held and the player rotates the mouse
        // so the ray starts hovering an ALD-supported drag block, start the drag
        // session on this new right-click hold.
        tryStartDragFromHeldRightMouse();
    }

    /**
     * Returns true while a pending open is waiting or has just started. Returns false when nothing
     * is pending or the pending open was cleared because of a missing player or level, an open
     * screen, a released Use button, distance, or the crosshair moving away.
     */
    private static boolean tryStartPendingDelayedOpen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (pendingDelayedOpenPos == null) {
            return false;
        }

        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            clearPendingDelayedOpen();
            return false;
        }

        if (!isUseMouseButtonDown(minecraft)) {
            clearPendingDelayedOpen();
            return false;
        }

        BlockPos pos = pendingDelayedOpenPos;
        // This is a squared distance from the player to the block centre, so 16.0 means 4 blocks.
        // For example, a player 3 blocks east and 3 blocks up is at 18 and the pending open is
        // dropped.
        if (minecraft.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 16.0D) {
            clearPendingDelayedOpen();
            return false;
        }

        Target target = findTargetUnderCrosshair(minecraft);
        if (target == null || !target.pos.equals(pos)) {
            // Do not retry forever if the user moved the crosshair away. The
            // ordinary held-hover fallback can start later if they hover back.
            clearPendingDelayedOpen();
            return false;
        }

        // Counts down once per client tick, as long as the same lever stays under the crosshair.
        if (pendingDelayedOpenRemainingTicks > 0) {
            pendingDelayedOpenRemainingTicks--;
            return true;
        }

        // The item cooldown or vanilla delay can outlast the countdown. Keep waiting and keep
        // returning true instead of clearing.
        if (!canOpenDragUiNow(minecraft)) {
            return true;
        }

        // Clearing first sends the inactive pending-state packet for this position before the drag
        // starts.
        clearPendingDelayedOpen();
        suppressHeldHoverStart = false;
        useMouseButtonHeld = true;
        wasUseButtonDown = true;
        startDragAt(pos, "delayed vanilla use cooldown");
        LeverDragClient.releaseVanillaUseKey("started after delayed vanilla use cooldown");
        return true;
    }

    private static void setPendingDelayedOpen(Minecraft minecraft, BlockPos pos) {
        if (minecraft == null || minecraft.level == null || pos == null) {
            clearPendingDelayedOpen();
            return;
        }

        // Stores an immutable copy so a mutable position passed in cannot shift the pending target
        // later.
        BlockPos immutablePos = pos.immutable();
        // Only a new position sends the active pending-state packet. Repeat calls for the same
        // position just refresh the wait, so the server sees one true per pending position, and
        // clearPendingDelayedOpen sends the matching false.
        if (pendingDelayedOpenPos == null || !pendingDelayedOpenPos.equals(immutablePos)) {
            clearPendingDelayedOpen();
            sendPendingDragSession(immutablePos, true);
        }

        pendingDelayedOpenPos = immutablePos;
        pendingDelayedOpenStartedAtTick = minecraft.level.getGameTime();
        // Wait at least one client tick, or as long as vanilla's remaining
        // right-click delay if that is longer.
        pendingDelayedOpenRemainingTicks = Math.max(1, getRightClickDelay(minecraft));
    }

    private static void clearPendingDelayedOpen() {
        // Pairs with the active packet sent in setPendingDelayedOpen, so it is only sent when
        // something was pending.
        if (pendingDelayedOpenPos != null) {
            sendPendingDragSession(pendingDelayedOpenPos, false);
        }
        pendingDelayedOpenPos = null;
        pendingDelayedOpenStartedAtTick = Long.MIN_VALUE;
        pendingDelayedOpenRemainingTicks = 0;
    }

    private static Target findTargetUnderCrosshair(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }

        if (minecraft.hitResult instanceof BlockHitResult blockHit
                && minecraft.hitResult.getType() == HitResult.Type.BLOCK) {
            return findTargetFromHit(minecraft, blockHit);
        }

        return null;
    }

    /**
     * Runs only when no drag is active and no pending open consumed the tick.
     */
    private static void tryStartDragFromHeldRightMouse() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // Do not let ALD's held-hover logic steal Create + wrench right-clicks. Create
        // uses those clicks for wrench inversion, and ALD must leave that tool path open.
        if (isCreateWrenchInMainHand(minecraft)) {
            return;
        }

        // After Shift + Create wrench pickup, Create/Forge interaction plumbing can
        // briefly keep using-item state alive for the same lever. Start ALD only from
        // the next physical Use press once the held button has been released.
        if (!updateUseButtonAnchor(minecraft) || suppressHeldHoverStart) {
            return;
        }

        if (!(minecraft.hitResult instanceof BlockHitResult blockHit)
                || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }

        Target target = findTargetFromHit(minecraft, blockHit);
        if (target == null) {
            return;
        }

        // Mark the button as live so the physical press event knows ALD is
        // already handling this hold.
        suppressHeldHoverStart = false;
        wasUseButtonDown = true;

        BlockPos pos = target.pos;
        BlockState state = target.state;

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT held Use mouse button reached supported lever pos={} block={}; starting drag",
                pos, LeverAccess.getBlockId(state));
        // The hold is queued rather than started; the pending open then owns it until it starts or
        // is cleared.
        if (!canOpenDragUiNow(minecraft)) {
            // The physical Use button is held, but vanilla is still treating this
            // as an item-use delay. Queue the open until that delay has expired.
            setPendingDelayedOpen(minecraft, pos);
            LeverDragClient.releaseVanillaUseKey("queued held Use after vanilla delay");
            return;
        }
        startDragAt(pos, "ClientTick held Use mouse button hover");
        LeverDragClient.releaseVanillaUseKey("started from held Use mouse button hover");
    }

    /**
     * The Shift + wrench bypass runs before the button check, so it applies to any mouse button
     * event, including Attack.
     */
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();

        // Do not steal Shift + Create wrench interactions. Create needs this click for
        // wrench pickup, and ALD should not swallow it.
        if (isCreateWrenchInMainHand(minecraft) && isShiftDown(minecraft)) {
            suppressHeldHoverStart = true;
            wasUseButtonDown = false;
            useMouseButtonHeld = false;
            if (LeverDragClient.isActive()) {
                LeverDragClient.releaseVanillaUseKey("Shift + Create wrench bypass");
                LeverDragClient.stop("Shift + Create wrench bypass");
            }
            return;
        }

        if (!isUseMouseButton(minecraft, event.getButton())) {
            return;
        }

        // Keep command mice bindable and allow normal attack/punching when Use has
        // proactively suppressed attack because it believes it is aiming at an ALD
        // lever. Some mice/keybind setups report right and left click through the
        // same Pre event, so left-button presses must pass through untouched.
        if (isAttackMouseButton(minecraft, event.getButton())) {
            return;
        }

        // While a session is active, every Use-button event is cancelled, whatever the mode.
        if (LeverDragClient.isActive()) {
            // Do not let vanilla interact/swing/item-use behavior go behind the ALD
            // surface while dragging.
            event.setCanceled(true);

            if (LeverDragClient.isToggleModeActive()) {
                // Toggle mode is deliberately click-to-open / click-to-close.
                // Opening the ALD screen only blocks gameplay input; the mouse is
                // still physically held from the click that opened it. Alt-tabbing
                // away, spamming through the window focus cycle, or temporarily
                // losing and regaining the OS/GLFW event stream can leave Minecraft
                // with a stale or duplicate held right-click. Do not infer that as
                // a normal "release" while toggleInteraction is active; otherwise
                // many mouse binds report invisible press/release pairs and the UI
                // closes after a couple of spams. Only an actual physical press is
                // treated as the close click; its matching release is canceled and
                // ignored so the same click cannot immediately reopen the UI.
                if (event.getAction() == InputConstants.PRESS) {
                    suppressHeldHoverStart = true;
                    wasUseButtonDown = true;
                    useMouseButtonHeld = true;
                    AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT toggle Use mouse button press while active; closing drag");
                    LeverDragClient.releaseVanillaUseKey("toggle Use mouse button press while active");
                    LeverDragClient.stop("toggle Use mouse button press event");
                } else if (event.getAction() == InputConstants.RELEASE) {
                    useMouseButtonHeld = false;
                    wasUseButtonDown = false;
                    LeverDragClient.releaseVanillaUseKey("toggle Use mouse button release while active");
                }
                return;
            }

            if (event.getAction() == InputConstants.RELEASE) {
                // The left-cycle UI is a click-and-release style interaction.
                // Ending on release is required for boolean levers; otherwise a
                // click can flip on but the matching button-down event can flip
                // it back off before the next tick. Toggle-mode levers says
                // Click = open and Click = close, so that mode closes on the
                // press edge above instead of waiting for a second release.
                suppressHeldHoverStart = false;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button release while active; stopping drag");
                LeverDragClient.releaseVanillaUseKey("Use mouse button release while active");
                LeverDragClient.stop("Use mouse button release event");
            }
            return;
        }

        // Release while no session is active.
        if (event.getAction() == InputConstants.RELEASE) {
            if (ClientConfig.TOGGLE_INTERACTION.get()
                    && SimulatedThrottleWheelCompat.shouldKeepThrottleOpenOnUseRelease()) {
                // The wheel remains logically active after this first toggle click.
                // Consume the matching release too, otherwise vanilla use state can
                // strand the lever in the drag pose until another world click.
                event.setCanceled(true);
                suppressHeldHoverStart = true;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                LeverDragClient.releaseVanillaUseKey("toggle simulated throttle lever release suppressed");
                return;
            }
            // Releasing a proactively suppressed Use press must also forget the
            // physical button, otherwise the next aim at a supported block can be
            // mistaken for a still-held Use press.
            suppressHeldHoverStart = false;
            wasUseButtonDown = false;
            useMouseButtonHeld = false;
            return;
        }
        // Any action other than press, such as a repeat, is ignored.
        if (event.getAction() != InputConstants.PRESS) {
            return;
        }

        if (minecraft.player == null || minecraft.level == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press ignored: player or level is null");
            return;
        }

        if (minecraft.screen != null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press ignored: screen open: {}",
                    minecraft.screen.getClass().getName());
            return;
        }

        if (ClientConfig.TOGGLE_INTERACTION.get()
                && SimulatedThrottleWheelCompat.handleToggleUsePress()) {
            event.setCanceled(true);
            suppressHeldHoverStart = true;
            wasUseButtonDown = true;
            useMouseButtonHeld = false;
            LeverDragClient.releaseVanillaUseKey("toggle simulated throttle lever");
            return;
        }

        // Track the physical use button here, not only the action enum. Some
        // event setups dispatch a tiny key-like press/release even for a real
        // right click; if we wait for the release event, ALD can lose the real
        // press before anything begins. RELEASE above clears this before the
        // next physical press arrives.
        useMouseButtonHeld = true;
        wasUseButtonDown = false;

        updateUseButtonAnchor(minecraft);

        if (!(minecraft.hitResult instanceof BlockHitResult blockHit)
                || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press did not start on a block; held-hover fallback remains available");
            return;
        }

        Target target = findTargetFromHit(minecraft, blockHit);
        if (target == null) {
            if (isKnownSupportedButClientDisabled(minecraft, blockHit)) {
                // These levers are intentionally left to their original interaction path.
                // The same physical press may reach the block's own use handler; we only
                // suppress ALD's held-hover fallback so it cannot start the ALD drag UI later.
                suppressHeldHoverStart = true;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                clearPendingDelayedOpen();
                AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use press on client-disabled ALD block; letting vanilla behavior run");
                return;
            }

            // Do not consume normal Minecraft block interactions here; let the
            // block action run if applicable.
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press started on unsupported target; held-hover fallback remains available unless external UI suppressed it");
            return;
        }

        // A supported target clears suppression left over from an earlier hold.
        suppressHeldHoverStart = false;
        wasUseButtonDown = true;

        BlockPos pos = target.pos;
        BlockState state = target.state;

        if (isCreateWrenchInMainHand(minecraft)) {
            // Shift + Create wrench is left to onRightClickBlock, which sends the
            // pickup packet. A plain Create-wrench right-click is consumed here
            // and toggles the inversion. In both cases, ALD backs off the
            // held-hover engine until the physical Use press is released.
            if (isShiftDown(minecraft)) {
                suppressHeldHoverStart = true;
                wasUseButtonDown = false;
                useMouseButtonHeld = false;
                return;
            }

            event.setCanceled(true);
            suppressHeldHoverStart = true;
            wasUseButtonDown = true;
            useMouseButtonHeld = false;
            if (LeverDragClient.toggleWrenchInversion(pos, state, "InputEvent.MouseButton.Pre Create wrench")) {
                minecraft.player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press target pos={} block={} supported=true",
                pos, LeverAccess.getBlockId(state));

        if (!canOpenDragUiNow(minecraft)) {
            // Vanilla still has an active item use delay (for example a Create
            // tool use), so this Use press is not yet a usable click for ALD.
            // Consume this edge and defer our simulated open: this prevents
            // vanilla from running the lever block on the same press, then
            // startDragAt() fires once the normal interaction delay has expired.
            // Leave the mouse marked as held so the delayed retry can begin
            // without requiring the user to release/re-press Use.
            event.setCanceled(true);
            suppressHeldHoverStart = false;
            wasUseButtonDown = true;
            useMouseButtonHeld = true;
            setPendingDelayedOpen(minecraft, pos);
            LeverDragClient.releaseVanillaUseKey("queued supported lever click after vanilla use delay");
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use mouse button press delayed by vanilla use delay; queued ALD UI open");
            return;
        }

        // For ALD-owned lever targets, consume the very press that starts the
        // session so vanilla does not also use the lever while the client opens
        // the drag UI.
        event.setCanceled(true);
        startDragAt(pos, "InputEvent.MouseButton.Pre PRESS");
        LeverDragClient.releaseVanillaUseKey("direct Use mouse button press on supported lever");
    }

    public static void requestWrenchPickup(BlockPos pos) {
        sendWrenchPickup(pos);
    }

    private static void sendWrenchPickup(BlockPos pos) {
        PacketDistributor.sendToServer(new ServerboundWrenchPickup(pos));
    }

    /**
     * A null position sends nothing.
     */
    private static void sendPendingDragSession(BlockPos pos, boolean active) {
        if (pos == null) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundLeverDragState(pos, active));
    }

    /**
     * Returns whether the Use mouse button is seen as down. Release clears suppression and
     * wasUseButtonDown but leaves useMouseButtonHeld alone; only a missing player or level clears
     * all three flags.
     */
    private static boolean updateUseButtonAnchor(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            suppressHeldHoverStart = false;
            wasUseButtonDown = false;
            useMouseButtonHeld = false;
            return false;
        }

        boolean useDown = isUseMouseButtonDown(minecraft);
        if (!useDown) {
            suppressHeldHoverStart = false;
            wasUseButtonDown = false;
            return false;
        }

        // Rising edge of the hold: suppression is reset, then set again only when the hold starts
        // on an external drag UI block.
        if (!wasUseButtonDown) {
            wasUseButtonDown = true;
            suppressHeldHoverStart = false;

            // PlayerInteractEvent/RightClickBlock can begin a hold without any
            // stable MouseButton press that this ALD input path sees. The shared UI
            // may be caused by external clientside code; do not let the later held
            // hover backup tick steal the ALD gesture on the same use hold.
            if (minecraft.hitResult instanceof BlockHitResult blockHit
                    && minecraft.hitResult.getType() == HitResult.Type.BLOCK) {
                BlockState initialState = minecraft.level.getBlockState(blockHit.getBlockPos());
                // Block id under the crosshair at the moment the hold begins; later crosshair
                // moves do not change suppression for this hold.
                String initialBlockId = LeverAccess.getBlockId(initialState).toString();
                suppressHeldHoverStart = isExternalDragUiBlock(initialBlockId);
            }

            if (suppressHeldHoverStart) {
                AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Use hold began on external drag UI block; suppressing ALD held-hover start until release");
            }
        }
        return true;
    }

    /**
     * Two gates must both pass: no cooldown on the main-hand item, and no remaining right-click
     * delay. An empty hand skips the cooldown check.
     */
    private static boolean canOpenDragUiNow(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        try {
            ItemStack held = minecraft.player.getMainHandItem();
            // A failing cooldown lookup is ignored, so only the right-click delay decides.
            if (!held.isEmpty() && minecraft.player.getCooldowns().isOnCooldown(held.getItem())) {
                return false;
            }
        } catch (RuntimeException ignored) {
            // Fall through to Minecraft's private right-click delay, which still
            // covers the client-side startUseItem cooldown cases.
        }

        return getRightClickDelay(minecraft) <= 0;
    }

    /**
     * Returns the first numeric value found among the names. When none is readable it returns 0,
     * so canOpenDragUiNow depends only on the item cooldown and a pending open waits exactly 1
     * tick.
     */
    private static int getRightClickDelay(Minecraft minecraft) {
        if (minecraft == null) {
            return 0;
        }

        // The field is private, so search a few likely names reflectively and
        // keep the fallback harmless.
        for (String fieldName : new String[]{"rightClickDelay", "rightClickDelayTimer", "f_91011_"}) {
            try {
                Field field = Minecraft.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value instanceof Number number) {
                    return number.intValue();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next known name. If all are unavailable, report no
                // delay so the ALD UI starts immediately.
            }
        }

        return 0;
    }

    /**
     * Exact registry id match only.
     */
    private static boolean isExternalDragUiBlock(String blockId) {
        // Simulated's throttle lever opens an ALD-like analog screen of its own.
        return "simulated:throttle_lever".equals(blockId);
    }

    /**
     * Returns false when Use is not bound to a mouse button or shares Attack's button. Otherwise
     * ALD's own observed press or the GLFW poll makes it true.
     */
    private static boolean isUseMouseButtonDown(Minecraft minecraft) {
        int useMouseButton = getBoundMouseButton(minecraft, false);
        int attackMouseButton = getBoundMouseButton(minecraft, true);

        // If Use is not on the mouse, or Use is mistakenly bound to the same physical
        // button as Attack, do not use raw mouse-button polling. Commands/party mods
        // frequently synthesize right-click events from macro keybinds; treating that
        // binding as a physical held RMB would make ALD start on every matching press.
        if (useMouseButton < 0 || useMouseButton == attackMouseButton) {
            return false;
        }

        long window = minecraft.getWindow().getWindow();
        // Keep ALD's own observed physical Use press as authoritative. Some mice/
        // drivers report short or non-startUseItem-visible presses even while GLFW
        // reports the same bound button as released on the same tick; letting that
        // raw poll clear the active drag causes the UI to close one tick after the
        // physical press that opened it.
        return useMouseButtonHeld
                || GLFW.glfwGetMouseButton(window, useMouseButton) == GLFW.GLFW_PRESS;
    }

    private static boolean isUseMouseButton(Minecraft minecraft, int button) {
        // The >= 0 check keeps the -1 "not a mouse binding" value from matching a button.
        return button >= 0 && button == getBoundMouseButton(minecraft, false);
    }

    private static boolean isAttackMouseButton(Minecraft minecraft, int button) {
        return button >= 0 && button == getBoundMouseButton(minecraft, true);
    }

    /**
     * Returns the GLFW mouse button index of the binding, or -1 when options are missing or the
     * key is not a mouse button.
     */
    private static int getBoundMouseButton(Minecraft minecraft, boolean attack) {
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }

        InputConstants.Key key = attack
                ? minecraft.options.keyAttack.getKey()
                : minecraft.options.keyUse.getKey();
        if (key.getType() != InputConstants.Type.MOUSE) {
            return -1;
        }

        return key.getValue();
    }

    private static boolean isCreateWrenchInMainHand(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        ItemStack stack = minecraft.player.getMainHandItem();
        if (stack.isEmpty()) {
            return false;
        }

        // Compared by registry id string, so no Create classes are needed.
        return "create:wrench".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    private static boolean isShiftDown(Minecraft minecraft) {
        return minecraft != null && minecraft.player != null && minecraft.player.isShiftKeyDown();
    }

    private static void startDragAt(BlockPos pos, String source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] startDragAt refused from {}: level is null", source);
            return;
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        int currentSignal = LeverAccess.getSignal(minecraft.level.getBlockState(pos), blockEntity);

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT startDragAt source={} pos={} blockEntity={} currentSignal={}",
                source, pos, LeverAccess.describeBlockEntity(blockEntity), currentSignal);

        LeverDragClient.start(pos, currentSignal, source);
    }

    /**
     * Only two candidates, in this order: the exact hit block, then the neighbour on the hit face.
     * No wider search is done.
     */
    public static Target findTargetFromHit(Minecraft minecraft, BlockHitResult blockHit) {
        if (minecraft == null || minecraft.level == null || blockHit == null) {
            return null;
        }

        BlockPos hit = blockHit.getBlockPos();

        // Prefer the block that the exact ray/pick-block result returned. This
        // matters for Create's small upright ANALOG lever: the visible/clickable
        // hitbox is not the full block cube, so it is wrong to search neighbours
        // before asking whether this exact hit position is on the ALD whitelist.
        Target direct = findSupportedWritable(minecraft, hit);
        if (direct != null) {
            return direct;
        }

        // Keep a small neighbour fallback for modded crank/lever models on the
        // clicked face, limited to hits that touch the neighbour's shape.
        BlockPos faceNeighbor = hit.relative(blockHit.getDirection());
        // The neighbour is accepted only when the hit point lies inside its shape, plus a small
        // tolerance.
        if (!faceNeighbor.equals(hit) && hitPointTouchesCandidateShape(minecraft, blockHit, faceNeighbor)) {
            Target target = findSupportedWritable(minecraft, faceNeighbor);
            if (target != null) {
                return target;
            }
        }

        return null;
    }

    private static Target findTargetFromPos(Minecraft minecraft, BlockPos hit) {
        if (minecraft == null || minecraft.level == null || hit == null) {
            return null;
        }

        return findSupportedWritable(minecraft, hit);
    }

    /**
     * Converts the hit point to the candidate's local coordinates and first rejects points outside
     * the unit cube plus eps. For example, with a candidate at x = 10, a hit at x = 9.97 gives
     * local -0.03, which passes; a hit at 9.96 gives -0.04, which fails.
     */
    private static boolean hitPointTouchesCandidateShape(Minecraft minecraft, BlockHitResult blockHit, BlockPos candidatePos) {
        BlockState candidateState = minecraft.level.getBlockState(candidatePos);
        if (!LeverAccess.isSupported(candidateState)) {
            return false;
        }

        Vec3 hitLocation = blockHit.getLocation();
        double localX = hitLocation.x - candidatePos.getX();
        double localY = hitLocation.y - candidatePos.getY();
        double localZ = hitLocation.z - candidatePos.getZ();
        double eps = 0.035D;

        if (localX < -eps || localY < -eps || localZ < -eps || localX > 1.0D + eps || localY > 1.0D + eps || localZ > 1.0D + eps) {
            return false;
        }

        VoxelShape shape = candidateState.getShape(minecraft.level, candidatePos);
        // An empty shape has no boxes to test, so passing the cube check alone counts as touching.
        if (shape.isEmpty()) {
            return true;
        }

        for (AABB box : shape.toAabbs()) {
            if (localX >= box.minX - eps && localX <= box.maxX + eps
                    && localY >= box.minY - eps && localY <= box.maxY + eps
                    && localZ >= box.minZ - eps && localZ <= box.maxZ + eps) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only these three ids have client toggles; every other supported block is treated as enabled.
     */
    private static boolean isClientControlEnabled(BlockState state) {
        String id = LeverAccess.getBlockId(state).toString();

        if ("create:analog_lever".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_CREATE_ANALOG_LEVER.get();
        }

        if ("dndecor:stepped_lever".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_DNDECOR_STEPPED_LEVER.get();
        }

        if ("supplementaries:crank".equals(id)) {
            return ClientConfig.CLIENT_ENABLE_SUPPLEMENTARIES_CRANK.get();
        }

        return true;
    }

    /**
     * Uses the same exact-block-then-face-neighbour rule as findTargetFromHit, so a disabled lever
     * reached through the neighbour is also recognised and left to vanilla.
     */
    private static boolean isKnownSupportedButClientDisabled(Minecraft minecraft, BlockHitResult blockHit) {
        if (minecraft == null || minecraft.level == null || blockHit == null) {
            return false;
        }

        BlockState state = minecraft.level.getBlockState(blockHit.getBlockPos());
        if (LeverAccess.isKnownSupportedBlock(state) && !isClientControlEnabled(state)) {
            return true;
        }

        BlockPos faceNeighbor = blockHit.getBlockPos().relative(blockHit.getDirection());
        if (!faceNeighbor.equals(blockHit.getBlockPos()) && hitPointTouchesCandidateShape(minecraft, blockHit, faceNeighbor)) {
            BlockState neighborState = minecraft.level.getBlockState(faceNeighbor);
            return LeverAccess.isKnownSupportedBlock(neighborState) && !isClientControlEnabled(neighborState);
        }

        return false;
    }

    /**
     * Checks run in order: supported, enabled on this client, then signal writable for the current
     * block entity. Any failure returns null.
     */
    private static Target findSupportedWritable(Minecraft minecraft, BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        if (!LeverAccess.isSupported(state)) {
            return null;
        }

        if (!isClientControlEnabled(state)) {
            return null;
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (!LeverAccess.canWriteSignal(state, blockEntity)) {
            return null;
        }

        return new Target(pos.immutable(), state);
    }
}
