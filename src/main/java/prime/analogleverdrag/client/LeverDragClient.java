/*
 * Runs one client-side adjustment session for an analog lever or crank. start() records the block,
 * its control type, its starting signal and the camera angles. Mouse motion then changes a 0–15
 * signal, either through onMouseTurn from the mouse mixin or through raw cursor polling in tick()
 * and frame(); wheel scrolls go through onMouseScroll. Each change is shown on the block locally
 * and sent to the server. All state is static, so only one drag exists at a time, and stop()
 * resets it. Linear blocks turn vertical motion into a clamped value; circular blocks either
 * follow a dragged handle vector or, in fair mode, turn tangent motion into timed steps that
 * tick() advances.
 */
package prime.analogleverdrag.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import prime.analogleverdrag.AnalogLeverDrag;
import prime.analogleverdrag.client.compat.SimulatedThrottleWheelCompat;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.ServerboundCrankStep;
import prime.analogleverdrag.network.ServerboundLeverDragState;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.network.ServerboundSetWrenchInversion;
import prime.analogleverdrag.util.LeverAccess;
import prime.analogleverdrag.util.WrenchInvertState;

/**
 * All drag state is held in static fields, so one instance of this state serves the single active
 * drag.
 */
public final class LeverDragClient {
    /**
     * Pitch delta needed to sweep the linear value from 0 to 1 at sensitivity 1. It is divided by
     * the configured sensitivity, so a sensitivity of 0.65 needs about 277 units for the full
     * range.
     */
    private static final double BASE_PITCH_PER_FULL_RANGE = 180.0;
    /**
     * Radius the non-fair crank handle vector is renormalized to; only the vector's direction
     * selects the signal.
     */
    private static final double CRANK_RADIUS = 54.0;
    private static final double BASE_CRANK_MOUSE_SCALE = 0.80;
    /**
     * 360 degrees split across the 16 signal positions.
     */
    private static final double CRANK_STEP_DEGREES = 22.5;
    /**
     * Caps the signal steps applied from one mouse delta or one fair-crank tick; 15 keeps a single
     * input from wrapping through all 16 positions.
     */
    private static final int MAX_CRANK_STEPS_PER_INPUT = 15;
    /**
     * In fair mode, game ticks of continuous tangent input needed for each signal step; holding
     * input for 8 ticks yields 2 steps.
     */
    private static final double FAIR_CRANK_STEP_TICKS = 4.0;

    private static boolean active;
    private static boolean activeToggleMode;
    /**
     * Immutable copy of the dragged block's position; null whenever no drag is active.
     */
    private static BlockPos activePos;
    private static LeverAccess.ControlType activeControlType = LeverAccess.ControlType.LINEAR;
    /**
     * Registry id of the active block as text, used to detect the stepped lever; empty when idle.
     */
    private static String activeBlockId = "";
    /**
     * Set at start for wall-mounted linear blocks when orientation-aware linear UI is enabled.
     */
    private static boolean linearInvertedForWall;
    private static boolean activeWrenchInvertedUi;
    private static final Set<BlockPos> wrenchInvertedUiPositions = new HashSet<>();
    /**
     * Position and time of the last accepted wrench toggle, used by the 150 ms repeat filter.
     */
    private static BlockPos lastWrenchInvertPos;
    private static long lastWrenchInvertAtMs;
    /**
     * Normalized 0..1 linear handle position. It collects fractional mouse motion between signal
     * changes and is snapped to signal/15 whenever the signal changes.
     */
    private static float value;
    /**
     * Logical output signal, 0..15, that the drag works with; the physical handle position is
     * derived from it through WrenchInvertState.
     */
    private static int signal;
    private static int activeTicks;
    /**
     * Value of activeTicks at the last local signal change, or -1 if there has been none;
     * applyServerSync checks it so local edits are not overwritten.
     */
    private static int lastLocalSignalChangeActiveTick;
    /**
     * Counts debug logs of mixin deltas; at most 8 are logged per drag.
     */
    private static int mouseTurnLogCount;
    /**
     * Handle vector for non-fair crank dragging, in scaled mouse units; its atan2 angle selects
     * the signal.
     */
    private static double crankX;
    private static double crankY;
    /**
     * +1 or -1 while fair crank input is accumulating; 0 when idle.
     */
    private static int fairCrankDirection;
    /**
     * Game tick of the latest qualifying fair crank input; Long.MIN_VALUE means no input yet.
     */
    private static long fairCrankLastInputTick = Long.MIN_VALUE;
    /**
     * Game tick up to which accumulated time has already been counted.
     */
    private static long fairCrankLastProgressTick = Long.MIN_VALUE;
    /**
     * Game ticks of continuous same-direction input not yet turned into steps.
     */
    private static double fairCrankAccumulatedTicks;
    /**
     * Fair-mode handle angle used as the reference for the tangent direction. It grows without
     * wrapping as steps apply; only its sine and cosine are used.
     */
    private static double fairCrankVisualAngleDegrees;
    /**
     * Last polled GLFW cursor position, the baseline for raw delta polling; valid only while
     * hasLastCursor is true.
     */
    private static double lastCursorX;
    private static double lastCursorY;
    private static boolean hasLastCursor;
    // True if MouseHandlerMixin handled the most recent mouse move. If it
    // stays false, the raw cursor polling fallback applies the movement.
    private static boolean mouseMixinHandledSinceLastTick;
    // Set externally while the button controlling the drag is held.
    private static boolean controllableUseButtonHeld;
    // Time of the last mixin mouse callback; raw cursor polling is skipped
    // shortly after one so the same movement is not applied twice.
    private static long lastMixinMouseAtMs;

    // Camera rotation captured at drag start. It is restored on every tick and
    // frame so the camera does not turn while the lever is being adjusted.
    private static float lockedYaw;
    private static float lockedPitch;

    private LeverDragClient() {
    }

    public static void start(BlockPos pos, int startingSignal) {
        // The source tag appears only in debug logs.
        start(pos, startingSignal, "unknown");
    }

    /**
     * Begins a drag at pos. startingSignal is the physical handle position; it is clamped to 0..15
     * and converted to the logical output before being stored. Every per-drag field is
     * reinitialized here, so a call made while a drag is active replaces that drag without going
     * through stop().
     */
    public static void start(BlockPos pos, int startingSignal, String source) {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player == null || minecraft.level == null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] LeverDragClient.start refused from {}: player/level null", source);
            return;
        }

        // Never start a drag while a screen is open; tick() would stop it
        // right away.
        if (minecraft.screen != null) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] LeverDragClient.start refused from {}: screen open {}", source, minecraft.screen.getClass().getName());
            return;
        }

        BlockState state = minecraft.level.getBlockState(pos);

        // These four fields decide how later deltas are read: circular or linear path, stepped
        // lever detection, and the two linear direction flips.
        activeControlType = LeverAccess.getControlType(state);
        activeBlockId = LeverAccess.getBlockId(state).toString();
        linearInvertedForWall = shouldInvertLinearUiForState(state);
        activeWrenchInvertedUi = isWrenchUiInverted(pos);

        active = true;
        activeToggleMode = ClientConfig.TOGGLE_INTERACTION.get();
        activePos = pos.immutable();
        // For example, 20 is clamped to 15 and -3 to 0.
        int startingPhysicalSignal = Mth.clamp(startingSignal, 0, 15);
        signal = WrenchInvertState.visualToOutput(minecraft.level, pos, state, startingPhysicalSignal);
        // The value starts exactly on the signal's grid point; signal 6 gives 0.4.
        value = signal / 15.0F;
        activeTicks = 0;
        // -1 means nothing has changed locally yet, so a server sync arriving just after start may
        // still replace the signal.
        lastLocalSignalChangeActiveTick = -1;
        mouseTurnLogCount = 0;
        mouseMixinHandledSinceLastTick = false;
        lastMixinMouseAtMs = 0L;
        // Both crank representations are seeded from the same signal, so the first delta is
        // measured from the handle's current angle.
        setCrankVectorFromSignal(signal);
        fairCrankVisualAngleDegrees = crankAngleDegreesForSignal(signal);
        resetFairCrankAccumulator();
        // These are the angles lockCamera restores on every tick, frame and mouse callback.
        lockedYaw = minecraft.player.getYRot();
        lockedPitch = minecraft.player.getXRot();
        // Sets the raw polling baseline, so the first poll after start measures only motion made
        // during the drag.
        captureCursorPosition(minecraft);

        // Prevent stale cursor position after releasing and reacquiring a lever.
        minecraft.mouseHandler.setIgnoreFirstMove();

        AnalogLeverDrag.debugLog("[ALD-DEBUG] DRAG START source={} pos={} signal={} value={} controlType={}", source, activePos, signal, value, activeControlType);

        // Tells the server the drag began; stop() sends the matching false.
        sendDragState(true);
        swingMainHand(minecraft, "drag start: " + source);
        // Clears the vanilla Use mapping so the held button is not also treated as a vanilla use
        // press.
        releaseVanillaUseKey("drag start: " + source);
    }

    /**
     * Flips the wrench inversion flag on this client and reports it to the server. Returns false
     * if the player or level is missing, the block is farther than 4 blocks (squared distance
     * above 16), or the block is not invertible or not writable. Returns true on success, and also
     * for a repeat at the same position within 150 ms, which is otherwise ignored.
     */
    public static boolean toggleWrenchInversion(BlockPos pos, BlockState clickedState, String source) {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player == null || minecraft.level == null || pos == null) {
            return false;
        }

        // Squared distance to the block center; 16 means a 4-block radius.
        if (minecraft.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 16.0) {
            return false;
        }

        // Treat repeated toggles on the same position within 150 ms as one.
        long now = System.currentTimeMillis();
        if (pos.equals(lastWrenchInvertPos) && now - lastWrenchInvertAtMs < 150L) {
            return true;
        }
        lastWrenchInvertPos = pos.immutable();
        lastWrenchInvertAtMs = now;

        // If the caller passes a state it is used as is; otherwise the current world state is
        // read.
        BlockState state = clickedState != null ? clickedState : minecraft.level.getBlockState(pos);
        if (!WrenchInvertState.isInvertible(state)) {
            return false;
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (!LeverAccess.canWriteSignal(state, blockEntity)) {
            return false;
        }

        // The physical signal is where the handle sits; the logical signal is what that position
        // outputs under the inversion in place before the toggle.
        int oldPhysicalSignal = LeverAccess.getSignal(state, blockEntity);
        int oldLogicalSignal = WrenchInvertState.visualToOutput(minecraft.level, pos, state, oldPhysicalSignal);
        // While this is true the handle stays where it is and its output is recomputed under the
        // new inversion; the other branch would keep the output and move the handle instead.
        boolean preserveHandlePosition = true;

        // toggle returns the new inversion state, which is what gets sent to the server.
        boolean inverted = WrenchInvertState.toggle(minecraft.level, pos, state);

        int newPhysicalSignal;
        int newLogicalSignal;
        if (preserveHandlePosition) {
            newPhysicalSignal = oldPhysicalSignal;
            newLogicalSignal = WrenchInvertState.visualToOutput(minecraft.level, pos, state, newPhysicalSignal);
        } else {
            newLogicalSignal = oldLogicalSignal;
            newPhysicalSignal = WrenchInvertState.outputToVisual(minecraft.level, pos, state, oldLogicalSignal);
        }

        // If this lever is being dragged, the drag is reseeded from the new logical signal so the
        // next delta starts from it.
        if (isActiveAt(pos)) {
            signal = newLogicalSignal;
            value = signal / 15.0F;
            activeWrenchInvertedUi = isWrenchUiInverted(pos);
            setCrankVectorFromSignal(signal);
            fairCrankVisualAngleDegrees = crankAngleDegreesForSignal(signal);
        }

        // Updates the local visual without waiting for the server, then marks the block for
        // re-render.
        LeverAccess.setClientVisualSignal(minecraft.level, pos, state, blockEntity, newPhysicalSignal);
        requestLocalRenderRefresh(minecraft, pos, state);
        sendWrenchInversion(pos, inverted, preserveHandlePosition);
        releaseVanillaUseKey("Create wrench toggled lever inversion: " + source);

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT Create wrench toggled inversion pos={} oldPhysical={} oldLogical={} newPhysical={} newLogical={} inverted={} preserveHandle={} uiInverted={} source={}",
                pos, oldPhysicalSignal, oldLogicalSignal, newPhysicalSignal, newLogicalSignal, inverted, preserveHandlePosition, isWrenchUiInverted(pos), source);
        return true;
    }

    /**
     * Returns the per-block client toggle for the three individually configurable block ids; any
     * other supported block is always enabled.
     */
    private static boolean isClientControlEnabledForActiveBlock(BlockState state) {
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

    private static void swingMainHand(Minecraft minecraft, String reason) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        minecraft.player.swing(InteractionHand.MAIN_HAND);
        AnalogLeverDrag.debugLog("[ALD-DEBUG] client hand swing: {}", reason);
    }

    /**
     * Returns false when the config option is off, so wrench inversion then never flips the linear
     * UI direction; otherwise it reads the stored flag at pos.
     */
    private static boolean isWrenchUiInverted(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || pos == null || !ClientConfig.WRENCH_INVERTS_INTERFACE.get()) {
            return false;
        }

        return WrenchInvertState.isInverted(minecraft.level, pos, minecraft.level.getBlockState(pos));
    }

    /**
     * Applies a lever state reported by the server. For any recognized block, the inversion flag
     * and the physical visual are updated. The live drag signal is replaced only when pos is the
     * active drag and no local change has happened in this drag yet. Both incoming signals are
     * clamped to 0..15.
     */
    public static void applyServerSync(BlockPos pos, int physicalSignal, int logicalSignal, boolean wrenchInverted, String source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || pos == null) {
            return;
        }

        BlockState state = minecraft.level.getBlockState(pos);

        // Do not apply server sync unless ALD actually recognizes this block
        if (!LeverAccess.isKnownSupportedBlock(state)) {
            return;
        }

        // The flag is stored before the visual is set, so later conversions at this position use
        // the server's inversion.
        if (WrenchInvertState.isInvertible(state)) {
            WrenchInvertState.set(minecraft.level, pos, state, wrenchInverted);
        }

        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        int serverPhysicalSignal = Mth.clamp(physicalSignal, 0, 15);
        int serverLogicalSignal = Mth.clamp(logicalSignal, 0, 15);

        LeverAccess.setClientVisualSignal(minecraft.level, pos, state, blockEntity, serverPhysicalSignal);
        requestLocalRenderRefresh(minecraft, pos, minecraft.level.getBlockState(pos));

        if (!isActiveAt(pos)) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT server sync applied to inactive lever source={} pos={} physical={} logical={} inverted={}",
                    source, pos, serverPhysicalSignal, serverLogicalSignal, wrenchInverted);
            return;
        }

        // Do not overwrite the live drag once the local drag has already
        // changed the signal.
        if (lastLocalSignalChangeActiveTick >= 0) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT server open sync ignored because local drag already changed signal source={} pos={} physical={} logical={} localSignal={}",
                    source, pos, serverPhysicalSignal, serverLogicalSignal, signal);
            return;
        }

        // Reseeds every signal representation and drops pending fair-crank accumulation, so stale
        // input cannot step from the new value.
        signal = serverLogicalSignal;
        value = signal / 15.0F;
        activeWrenchInvertedUi = isWrenchUiInverted(pos);
        setCrankVectorFromSignal(signal);
        fairCrankVisualAngleDegrees = crankAngleDegreesForSignal(signal);
        resetFairCrankAccumulator();

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT active drag synced from server source={} pos={} physical={} logical={} inverted={}",
                source, pos, serverPhysicalSignal, serverLogicalSignal, wrenchInverted);
    }

    /**
     * Per-tick validation and update. The stop conditions are checked in this order: missing
     * player or level, open screen, released Use button in hold mode, distance over 4 blocks, then
     * an unsupported or client-disabled block. Each one stops the drag and returns. Otherwise it
     * advances fair crank steps, polls the raw cursor, pins the camera and clears vanilla Use.
     */
    public static void tick() {
        if (!active) {
            return;
        }

        activeTicks++;

        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player == null || minecraft.level == null) {
            stop("player or level became null");
            return;
        }

        if (minecraft.screen != null) {
            stop("screen opened: " + minecraft.screen.getClass().getName());
            return;
        }

        // Hold-drag should stop when the configured USE button is no longer
        // actually down. Do not rely only on vanilla KeyUp here: pause/focus/
        // screen changes can consume the release, leaving the lever stuck in a
        // "fake held" state where mouse motion still affects it.
        if (!activeToggleMode && activeTicks > 2) {
            // Returns -1 when Use is a keyboard key or shares Attack's mouse button; then only the
            // externally reported held flag keeps the drag alive.
            int useButton = getUseMouseButton(minecraft);
            // While the controlling button is reported as held, a non-pressed
            // GLFW poll does not stop the drag.
            if (useButton < 0) {
                if (!controllableUseButtonHeld) {
                    stop("use key is not bound to a mouse button");
                    return;
                }
            } else {
                long window = minecraft.getWindow().getWindow();
                int useState = GLFW.glfwGetMouseButton(window, useButton);
                if (useState != GLFW.GLFW_PRESS && !controllableUseButtonHeld) {
                    stop("configured use mouse button is not pressed; button=" + useButton + " state=" + useState);
                    return;
                }
            }
        }

        // Same 4-block radius as the wrench toggle, measured to the block center.
        if (activePos == null
                || minecraft.player.distanceToSqr(
                activePos.getX() + 0.5,
                activePos.getY() + 0.5,
                activePos.getZ() + 0.5) > 16.0) {
            stop("too far from active lever");
            return;
        }

        // Tick-time fallback/cleanup. frame() and the mouse mixin handle input
        // more often, but this keeps the state valid if they do not run.
        BlockState state = minecraft.level.getBlockState(activePos);
        if (!LeverAccess.isSupported(state)) {
            stop("active block changed to unsupported block: " + LeverAccess.getBlockId(state));
            return;
        }
        if (!isClientControlEnabledForActiveBlock(state)) {
            stop("client disabled ALD control for active block: " + LeverAccess.getBlockId(state));
            return;
        }
        // Fair steps come from input already recorded, then raw cursor motion for this tick is
        // applied, and the camera is pinned last.
        tickFairCrank(minecraft);
        tickRawMouseFallback(minecraft);
        lockCamera(minecraft);
        releaseVanillaUseKey("active drag tick");
    }

    /**
     * Per-frame counterpart of tick() with no stop checks: when the player, level or a screen
     * rules it out, it simply returns and leaves stopping to tick().
     */
    public static void frame() {
        if (!active) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        if (minecraft.screen != null) {
            return;
        }

        // This is the primary high-frequency fallback. It only reads movement;
        // it never consumes/cancels the camera movement itself.
        tickRawMouseFallback(minecraft);
        // Run again immediately after our fallback in case input handlers moved
        // the player after Minecraft.tick() started.
        lockCamera(minecraft);
    }

    /**
     * Called from MouseHandlerMixin before MouseHandler.turnPlayer() accumulates the
     * delta into vanilla mouse-look.
     *
     * @return true if vanilla camera movement should be canceled.
     */
    public static boolean onMouseTurn(double yawDelta, double pitchDelta) {
        if (!active) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();

        // Unlike frame(), this stops the drag and returns false, so vanilla handles the motion.
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            stop("mouse turn while player/level null or screen open");
            return false;
        }

        // Marks this delta as handled and refreshes the cursor baseline, so tickRawMouseFallback
        // does not apply the same motion again.
        mouseMixinHandledSinceLastTick = true;
        lastMixinMouseAtMs = System.currentTimeMillis();
        captureCursorPosition(minecraft);

        if (mouseTurnLogCount < 8) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] MouseHandlerMixin delta yaw={} pitch={} beforeSignal={} value={} controlType={}", yawDelta, pitchDelta, signal, value, activeControlType);
            mouseTurnLogCount++;
        }

        // The camera is restored right after the delta is applied, so any rotation already on the
        // player is undone.
        applyMouseDelta(minecraft, yawDelta, pitchDelta);
        lockCamera(minecraft);

        // Cancel vanilla camera turning while the drag is active.
        return true;
    }

    /**
     * Returns the GLFW button of the Use binding, or -1 when options are missing, Use is not a
     * mouse button, or Attack is bound to the same mouse button.
     */
    private static int getUseMouseButton(Minecraft minecraft) {
        if (minecraft == null || minecraft.options == null) {
            return -1;
        }

        InputConstants.Key useKey = minecraft.options.keyUse.getKey();
        if (useKey.getType() != InputConstants.Type.MOUSE) {
            return -1;
        }

        InputConstants.Key attackKey = minecraft.options.keyAttack.getKey();
        if (attackKey.getType() == InputConstants.Type.MOUSE && attackKey.getValue() == useKey.getValue()) {
            // Use and Attack are the same mouse button in vanilla options. Do
            // not claim that shared button for camera-locked lever dragging, or
            // normal left-click breaking would be hidden behind that bind.
            return -1;
        }

        return useKey.getValue();
    }

    /**
     * Applies cursor movement since the last baseline. Nothing is applied if the mixin handled a
     * move since the last call or sent a callback within the last 100 ms; in both cases the
     * baseline is refreshed. The first poll after the baseline is cleared only seeds it.
     */
    private static void tickRawMouseFallback(Minecraft minecraft) {
        // If MouseHandler.onMove already called turnPlayer and our mixin saw/cancelled
        // it, avoid applying the same delta twice. Keep baseline fresh anyway.
        if (mouseMixinHandledSinceLastTick) {
            mouseMixinHandledSinceLastTick = false;
            captureCursorPosition(minecraft);
            return;
        }

        // If a mouse callback is active/recent, the mixin owns this frame and
        // should not compete against the raw polling fallback.
        if (lastMixinMouseAtMs > 0L && System.currentTimeMillis() - lastMixinMouseAtMs < 100L) {
            captureCursorPosition(minecraft);
            return;
        }

        long window = minecraft.getWindow().getWindow();

        // One-element arrays receive glfwGetCursorPos's outputs.
        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(window, x, y);

        if (!hasLastCursor) {
            lastCursorX = x[0];
            lastCursorY = y[0];
            hasLastCursor = true;
            return;
        }

        double dx = x[0] - lastCursorX;
        double dy = y[0] - lastCursorY;

        lastCursorX = x[0];
        lastCursorY = y[0];

        // Changes under 0.001 pixels on both axes count as no movement.
        if (Math.abs(dx) < 0.001 && Math.abs(dy) < 0.001) {
            return;
        }

        // Mouse scaling:
        //   f = options.sensitivity * 0.6 + 0.2;
        //   delta *= f * f * f * 8.0
        //
        // We only need pitch component for linear mode, but raw delta polling
        // also gives us the same Y vector for crank mode.
        double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = sensitivity * sensitivity * sensitivity * 8.0;

        double yawDelta = dx * scale;
        // The invert-Y option negates the pitch delta.
        double pitchDelta = dy * scale * (minecraft.options.invertYMouse().get() ? -1.0 : 1.0);

        applyMouseDelta(minecraft, yawDelta, pitchDelta);
    }

    /**
     * Sets the polling baseline to the current cursor. Without a window it clears the baseline, so
     * the next poll only re-seeds it.
     */
    private static void captureCursorPosition(Minecraft minecraft) {
        if (minecraft == null || minecraft.getWindow() == null) {
            hasLastCursor = false;
            return;
        }

        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(minecraft.getWindow().getWindow(), x, y);
        lastCursorX = x[0];
        lastCursorY = y[0];
        hasLastCursor = true;
    }

    private static void lockCamera(Minecraft minecraft) {
        if (minecraft.player == null) {
            return;
        }

        // No camera movement at all while ALD is adjusting the handle.
        minecraft.player.setYRot(lockedYaw);
        minecraft.player.setXRot(lockedPitch);
    }

    /**
     * Turns one mouse delta into signal changes. With wheel control enabled, mouse motion is
     * ignored entirely. Circular blocks go to the crank handler; linear blocks use only the pitch
     * delta.
     */
    private static void applyMouseDelta(Minecraft minecraft, double yawDelta, double pitchDelta) {
        if (ClientConfig.USE_MOUSE_WHEEL_CONTROL.get()) {
            return;
        }

        if (activeControlType == LeverAccess.ControlType.CIRCULAR) {
            applyCrankMouseDelta(minecraft, yawDelta, pitchDelta);
            return;
        }

        // Non-finite config values fall back to 0.65; finite ones are clamped to 0.01..10, so the
        // divisor stays positive.
        double linearSensitivity = safeSensitivity(ClientConfig.LINEAR_SENSITIVITY.get(), 0.65);
        double pitchPerFullRange = BASE_PITCH_PER_FULL_RANGE / linearSensitivity;

        // Wall mounting and wrench-inverted UI each flip the drag direction;
        // both together cancel out.
        double direction = isLinearVisuallyInverted() ? 1.0 : -1.0;

        // For example, at sensitivity 1 a pitch delta of -18 with direction -1 adds 18/180 = 0.1
        // to the value.
        value = (float) Mth.clamp(value + direction * pitchDelta / pitchPerFullRange, 0.0, 1.0);

        // Rounding gives each signal a band of half a step either side; 0.44 becomes 6.6, which
        // rounds to 7. A change snaps value to 7/15 and sends one update; smaller motion keeps
        // collecting in value.
        int newSignal = Mth.clamp(Math.round(value * 15.0F), 0, 15);
        if (newSignal != signal) {
            signal = newSignal;
            value = signal / 15.0F;
            sendSignalUpdate(minecraft);
        }
    }

    /**
     * Crank path. Fair mode only records a direction here, and tick-based stepping does the rest.
     * Otherwise the delta moves the handle vector, which is renormalized to CRANK_RADIUS. The
     * signal then walks one step at a time toward the signal for the new angle, wrapping modulo
     * 16.
     */
    private static void applyCrankMouseDelta(Minecraft minecraft, double yawDelta, double pitchDelta) {
        double circularSensitivity = safeSensitivity(ClientConfig.CIRCULAR_SENSITIVITY.get(), 0.60);

        // Both crank profiles use the same input normalization. Fair mode then
        // converts tangent mouse movement to timed steps; non-fair mode
        // directly steps by angle.
        double crankMouseScale = BASE_CRANK_MOUSE_SCALE * circularSensitivity;

        if (CommonConfig.FAIR_CRANK_MODE.get()) {
            captureFairCrankInput(minecraft, yawDelta * crankMouseScale, pitchDelta * crankMouseScale);
            return;
        }

        double oldAngleDegrees = positiveModulo(Math.toDegrees(Math.atan2(crankY, crankX)), 360.0);

        // Mouse movement drags the handle vector directly.
        crankX += yawDelta * crankMouseScale;
        crankY += pitchDelta * crankMouseScale;

        double length = Math.sqrt(crankX * crankX + crankY * crankY);
        // A vector near the origin has no reliable angle, so it is reset to the current signal's
        // position.
        if (length < 0.001) {
            setCrankVectorFromSignal(signal);
        } else {
            // Keep the knob on a constant-radius circular path. This prevents
            // the handle from being dragged inward/outward or from clipping
            // through the background artwork when the mouse moves quickly.
            crankX = crankX / length * CRANK_RADIUS;
            crankY = crankY / length * CRANK_RADIUS;
        }

        double newAngleDegrees = positiveModulo(Math.toDegrees(Math.atan2(crankY, crankX)), 360.0);
        double signedAngleDelta = signedCrankAngleDeltaDegrees(oldAngleDegrees, newAngleDegrees);
        // For example, an angle of 0 degrees is 90 degrees past 270; 90 / 22.5 = 4, so signal 4.
        int desiredSignal = signalFromCrankAngleDegrees(newAngleDegrees);

        if (desiredSignal == signal) {
            return;
        }

        // Steps going up and going down, with wraparound; from 14 to 2 that is 4 up or 12 down.
        int clockwiseSteps = Math.floorMod(desiredSignal - signal, 16);
        int counterClockwiseSteps = Math.floorMod(signal - desiredSignal, 16);

        // Fast mouse deltas can skip across the opposite direction. Prefer the
        // actual sign of the mouse motion when available; otherwise use the
        // shortest path so redstone output cannot jump to an unrelated value.
        int direction;
        if (Math.abs(signedAngleDelta) > 0.0001) {
            direction = signedAngleDelta > 0.0 ? 1 : -1;
        } else {
            direction = clockwiseSteps <= counterClockwiseSteps ? 1 : -1;
        }

        // Between 1 and MAX_CRANK_STEPS_PER_INPUT steps are taken in the chosen direction.
        int steps = direction > 0 ? clockwiseSteps : counterClockwiseSteps;
        if (steps <= 0) {
            steps = 1;
        }
        steps = Math.min(MAX_CRANK_STEPS_PER_INPUT, steps);

        // Step one signal at a time toward the desired value, sending an
        // update for each step.
        for (int i = 0; i < steps; i++) {
            // Wraps, so 15 + 1 becomes 0 and 0 - 1 becomes 15; each intermediate signal is sent on
            // its own.
            int nextSignal = Math.floorMod(signal + direction, 16);
            if (nextSignal == signal) {
                break;
            }

            signal = nextSignal;
            value = signal / 15.0F;
            sendSignalUpdate(minecraft);

            if (signal == desiredSignal) {
                break;
            }
        }
    }

    /**
     * Records a fair crank direction from the sign of an angle change; changes under 0.25 degrees
     * are ignored.
     */
    private static void applyFairCrankMouseDelta(Minecraft minecraft, double signedAngleDelta) {
        if (minecraft == null || minecraft.level == null || Math.abs(signedAngleDelta) < 0.25) {
            return;
        }

        int direction = signedAngleDelta > 0.0 ? 1 : -1;
        recordFairCrankInput(direction, minecraft.level.getGameTime());
    }

    /**
     * Projects the scaled delta onto the crank tangent at its visual angle. Deltas shorter than
     * 0.015, tangent parts under 0.01, and tangent parts under 20% of the delta length are
     * ignored. Otherwise the tangent's sign becomes the recorded direction.
     */
    private static void captureFairCrankInput(Minecraft minecraft, double inputX, double inputY) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }

        double inputLength = Math.sqrt(inputX * inputX + inputY * inputY);
        if (inputLength < 0.015) {
            return;
        }

        double angleRadians = Math.toRadians(fairCrankVisualAngleDegrees);

        // Signed tangent around the crank. Positive means visual clockwise.
        // This is the important difference from the non-fair carousel: only
        // movement along the handle's circular motion affects output. Movement
        // toward/away from the center contributes nothing.
        double tangentX = -Math.sin(angleRadians);
        double tangentY = Math.cos(angleRadians);
        // For example, at 270 degrees (signal 0) the tangent is (1, 0), so moving right by 0.5
        // gives +0.5 and direction +1.
        double tangentMotion = inputX * tangentX + inputY * tangentY;

        if (Math.abs(tangentMotion) < 0.01) {
            return;
        }

        // A nearly-radial mouse path should produce effectively no movement.
        // Do not allow an accidental direction flip from a tiny tangent value.
        if (Math.abs(tangentMotion) < inputLength * 0.20) {
            return;
        }

        int direction = tangentMotion > 0.0 ? 1 : -1;
        recordFairCrankInput(direction, minecraft.level.getGameTime());
    }

    /**
     * A change of direction, a first input, or a gap of more than one game tick restarts
     * accumulation from zero. Same-direction input on consecutive ticks only refreshes the last
     * input tick. A direction of 0 is treated as +1.
     */
    private static void recordFairCrankInput(int direction, long gameTick) {
        direction = direction < 0 ? -1 : 1;

        if (fairCrankDirection != direction
                || fairCrankLastInputTick == Long.MIN_VALUE
                || gameTick - fairCrankLastInputTick > 1L) {
            fairCrankDirection = direction;
            fairCrankAccumulatedTicks = 0.0;
            fairCrankLastProgressTick = gameTick;
        }

        fairCrankLastInputTick = gameTick;
    }

    /**
     * Runs once per client tick. Input must have been recorded this game tick or the previous one,
     * or the accumulator resets. Elapsed time is capped at one tick per call, so 4 ticks of
     * continuous input yield one step, and any remainder carries over.
     */
    private static void tickFairCrank(Minecraft minecraft) {
        if (!active || activeControlType != LeverAccess.ControlType.CIRCULAR || !CommonConfig.FAIR_CRANK_MODE.get()) {
            return;
        }

        if (minecraft == null || minecraft.level == null || activePos == null || fairCrankDirection == 0) {
            return;
        }

        long gameTick = minecraft.level.getGameTime();
        if (fairCrankLastInputTick == Long.MIN_VALUE || gameTick - fairCrankLastInputTick > 1L) {
            resetFairCrankAccumulator();
            return;
        }

        if (fairCrankLastProgressTick == Long.MIN_VALUE) {
            fairCrankLastProgressTick = gameTick;
            return;
        }

        // Clamping to 0..1 means repeated calls within one game tick add nothing.
        long elapsedTicks = Math.max(0L, Math.min(1L, gameTick - fairCrankLastProgressTick));
        fairCrankLastProgressTick = gameTick;
        if (elapsedTicks <= 0L) {
            return;
        }

        fairCrankAccumulatedTicks += elapsedTicks;

        // Advance one step for every FAIR_CRANK_STEP_TICKS game ticks of
        // continuous input.
        int availableSteps = (int) Math.floor(fairCrankAccumulatedTicks / FAIR_CRANK_STEP_TICKS);
        if (availableSteps <= 0) {
            return;
        }

        // Cap the number of steps applied in a single tick.
        int steps = Math.min(availableSteps, MAX_CRANK_STEPS_PER_INPUT);
        if (steps <= 0) {
            return;
        }

        // For example, 4.0 accumulated becomes 1 step and leaves 0.0.
        fairCrankAccumulatedTicks -= steps * FAIR_CRANK_STEP_TICKS;
        applyLocalFairCrankSteps(minecraft, fairCrankDirection, steps);
    }

    /**
     * Applies steps locally with modulo-16 wrap and turns the visual angle 22.5 degrees per step.
     * It marks the local change, sends one crank-step packet for the whole batch, and updates the
     * block visual.
     */
    private static void applyLocalFairCrankSteps(Minecraft minecraft, int direction, int steps) {
        if (minecraft == null || minecraft.level == null || activePos == null || steps <= 0) {
            return;
        }

        direction = direction < 0 ? -1 : 1;
        for (int i = 0; i < steps; i++) {
            signal = Math.floorMod(signal + direction, 16);
            value = signal / 15.0F;
        }

        // Keep the cursor's tangent origin in the same visual-angle frame.
        // Each step moves the visual angle by 22.5 degrees.
        fairCrankVisualAngleDegrees += direction * CRANK_STEP_DEGREES * steps;
        lastLocalSignalChangeActiveTick = activeTicks;
        sendCrankStepPacket(activePos, direction, steps);
        LeverAccess.setClientVisualSignal(minecraft.level, activePos, minecraft.level.getBlockState(activePos), minecraft.level.getBlockEntity(activePos), signal);
    }

    /**
     * Returns fair stepping to idle; tickFairCrank does nothing until new input is recorded.
     */
    private static void resetFairCrankAccumulator() {
        fairCrankDirection = 0;
        fairCrankLastInputTick = Long.MIN_VALUE;
        fairCrankLastProgressTick = Long.MIN_VALUE;
        fairCrankAccumulatedTicks = 0.0;
    }

    /**
     * Shortest signed difference, in -180..180. From 350 to 10 gives positiveModulo(-160, 360) -
     * 180 = 200 - 180 = 20.
     */
    private static double signedCrankAngleDeltaDegrees(double fromDegrees, double toDegrees) {
        return positiveModulo(toDegrees - fromDegrees + 180.0, 360.0) - 180.0;
    }

    /**
     * Returns false when wheel control is disabled. With no drag active, the scroll is offered to
     * SimulatedThrottleWheelCompat. During a drag the scroll is always consumed (returns true),
     * even when it is too small to step.
     */
    public static boolean onMouseScroll(double scrollDelta) {
        if (!ClientConfig.USE_MOUSE_WHEEL_CONTROL.get()) {
            return false;
        }

        if (!active) {
            return SimulatedThrottleWheelCompat.onMouseScroll(scrollDelta);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null || activePos == null) {
            return false;
        }

        if (Math.abs(scrollDelta) < 0.0001) {
            return true;
        }

        // For both control types:
        //   scroll up   -> increase signal
        //   scroll down -> decrease signal
        //
        // Large scrolls are clamped to 15 steps.
        int steps = Math.max(1, Math.min(15, (int) Math.round(Math.abs(scrollDelta))));
        int direction = scrollDelta > 0.0 ? 1 : -1;

        // Crank scrolling wraps modulo 16 and sends a packet per step: a crank step in fair mode,
        // a full signal otherwise. Linear scrolling clamps at 0 and 15 and sends at most one
        // update.
        if (activeControlType == LeverAccess.ControlType.CIRCULAR) {
            for (int i = 0; i < steps; i++) {
                signal = Math.floorMod(signal + direction, 16);
                value = signal / 15.0F;
                setCrankVectorFromSignal(signal);
                if (CommonConfig.FAIR_CRANK_MODE.get()) {
                    fairCrankVisualAngleDegrees += direction * CRANK_STEP_DEGREES;
                    lastLocalSignalChangeActiveTick = activeTicks;
                    sendCrankStepPacket(activePos, direction, 1);
                    LeverAccess.setClientVisualSignal(minecraft.level, activePos, minecraft.level.getBlockState(activePos), minecraft.level.getBlockEntity(activePos), signal);
                } else {
                    sendSignalUpdate(minecraft);
                }
            }
        } else {
            int newSignal = Mth.clamp(signal + direction * steps, 0, 15);
            if (newSignal != signal) {
                signal = newSignal;
                value = signal / 15.0F;
                sendSignalUpdate(minecraft);
            }
        }

        lockCamera(minecraft);
        releaseVanillaUseKey("mouse wheel lever drag");
        return true;
    }

    /**
     * NaN or infinity returns the fallback; 50 becomes 10 and 0 becomes 0.01.
     */
    private static double safeSensitivity(double configuredValue, double fallback) {
        if (!Double.isFinite(configuredValue)) {
            return fallback;
        }

        return Mth.clamp(configuredValue, 0.01, 10.0);
    }

    private static void sendSignalPacket(BlockPos pos, int newSignal) {
        PacketDistributor.sendToServer(new ServerboundSetLeverSignal(pos, newSignal));
    }


    private static void sendCrankStepPacket(BlockPos pos, int direction, int steps) {
        if (pos == null || steps <= 0) {
            return;
        }

        PacketDistributor.sendToServer(new ServerboundCrankStep(pos, direction < 0 ? -1 : 1, steps));
    }

    /**
     * Sends the new inversion flag for pos to the server.
     */
    private static void sendWrenchInversion(BlockPos pos, boolean inverted, boolean preserveHandlePosition) {
        PacketDistributor.sendToServer(new ServerboundSetWrenchInversion(pos, inverted, true));
    }

    private static void requestLocalRenderRefresh(Minecraft minecraft, BlockPos pos, BlockState state) {
        if (minecraft.level == null || pos == null || state == null) {
            return;
        }

        // Mark the block for re-render on this client.
        minecraft.level.sendBlockUpdated(pos, state, state, 2);
    }

    private static void sendDragState(boolean activeState) {
        if (activePos == null) {
            return;
        }

        PacketDistributor.sendToServer(new ServerboundLeverDragState(activePos, activeState));
    }

    /**
     * Converts the logical signal to the physical handle position, updates the local visual,
     * records the local change tick, and sends the logical signal to the server.
     */
    private static void sendSignalUpdate(Minecraft minecraft) {
        if (activePos == null || minecraft.level == null) {
            return;
        }

        BlockState state = minecraft.level.getBlockState(activePos);
        BlockEntity be = minecraft.level.getBlockEntity(activePos);

        AnalogLeverDrag.debugLog("[ALD-DEBUG] CLIENT signal changed pos={} signal={} blockEntity={} block={} controlType={}; sending packet",
                activePos, signal, LeverAccess.describeBlockEntity(be), LeverAccess.getBlockId(state), activeControlType);

        int physicalSignal = WrenchInvertState.outputToVisual(minecraft.level, activePos, state, signal);
        LeverAccess.setClientVisualSignal(minecraft.level, activePos, state, be, physicalSignal);
        lastLocalSignalChangeActiveTick = activeTicks;
        sendSignalPacket(activePos, signal);
    }

    /**
     * While true, tick() treats a hold drag as held even if GLFW reports the Use button up or Use
     * is not a mouse button.
     */
    public static void setControllableUseButtonHeld(boolean held) {
        controllableUseButtonHeld = held;
    }

    /**
     * Forces the vanilla Use mapping up. It is called on start, on every drag tick, on wheel
     * input, on wrench toggles and on stop.
     */
    public static void releaseVanillaUseKey(String reason) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options != null) {
            minecraft.options.keyUse.setDown(false);
            AnalogLeverDrag.debugLog("[ALD-DEBUG] cleared vanilla Use key: {}", reason);
        }
    }

    /**
     * The stop packet is attempted even when idle, but sendDragState skips it once activePos is
     * null, so repeated stops send one packet. Every per-drag field then returns to its idle
     * value.
     */
    public static void stop(String reason) {
        if (active) {
            AnalogLeverDrag.debugLog("[ALD-DEBUG] DRAG STOP reason={} pos={} finalSignal={} ticks={} controlType={}", reason, activePos, signal, activeTicks, activeControlType);
        }
        sendDragState(false);
        releaseVanillaUseKey("drag stop: " + reason);

        active = false;
        activeToggleMode = false;
        activePos = null;
        activeControlType = LeverAccess.ControlType.LINEAR;
        activeBlockId = "";
        linearInvertedForWall = false;
        activeWrenchInvertedUi = false;
        activeTicks = 0;
        lastLocalSignalChangeActiveTick = -1;
        hasLastCursor = false;
        mouseMixinHandledSinceLastTick = false;
        lastMixinMouseAtMs = 0L;
        resetFairCrankAccumulator();
        fairCrankVisualAngleDegrees = 0.0;
    }

    public static void stop() {
        stop("stop() called");
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isToggleModeActive() {
        return active && activeToggleMode;
    }

    public static boolean isActiveAt(BlockPos pos) {
        return active && activePos != null && activePos.equals(pos);
    }

    public static int getSignal() {
        return signal;
    }

    public static float getValue() {
        return value;
    }

    /**
     * Unlike getValue, this ignores the fractional motion collected in value.
     */
    public static float getDisplayValue() {
        return signal / 15.0F;
    }

    /**
     * True only for linear blocks where exactly one of wall mounting and wrench UI inversion
     * applies.
     */
    public static boolean isLinearVisuallyInverted() {
        return activeControlType == LeverAccess.ControlType.LINEAR && (linearInvertedForWall ^ activeWrenchInvertedUi);
    }

    public static boolean isCircularActive() {
        // Reflects the last started control type; after stop() it is LINEAR, so this returns
        // false.
        return activeControlType == LeverAccess.ControlType.CIRCULAR;
    }

    public static boolean isDnDecorSteppedLeverActive() {
        // Also requires an active drag, since activeBlockId is empty when idle.
        return active && activeControlType == LeverAccess.ControlType.LINEAR && "dndecor:stepped_lever".equals(activeBlockId);
    }

    public static double getCrankAngleDegrees() {
        return crankAngleDegreesForSignal(signal);
    }

    public static double getCrankVisualAngleDegrees() {
        return getCrankAngleDegrees();
    }

    /**
     * Signal 0 gives 270, 4 gives 0, 8 gives 90, and 15 gives 607.5 wrapped to 247.5.
     */
    public static double crankAngleDegreesForSignal(int signal) {
        int clamped = Mth.clamp(signal, 0, 15);

        // Signal 0 sits at 270 degrees; each signal step adds 22.5 degrees.
        return positiveModulo(270.0 + clamped * CRANK_STEP_DEGREES, 360.0);
    }

    /**
     * Inverse of crankAngleDegreesForSignal, rounded to the nearest step. The & 15 wraps a rounded
     * 16 back to 0; 260 degrees is offset 350, which gives 15.56, rounds to 16, and becomes 0.
     */
    private static int signalFromCrankAngleDegrees(double angleDegrees) {
        double offset = positiveModulo(angleDegrees - 270.0, 360.0);
        return ((int) Math.round(offset / CRANK_STEP_DEGREES)) & 15;
    }

    private static void setCrankVectorFromSignal(int signal) {
        double radians = Math.toRadians(crankAngleDegreesForSignal(signal));
        crankX = Math.cos(radians) * CRANK_RADIUS;
        crankY = Math.sin(radians) * CRANK_RADIUS;
    }

    private static boolean shouldInvertLinearUiForState(BlockState state) {
        if (LeverAccess.getControlType(state) != LeverAccess.ControlType.LINEAR) {
            return false;
        }

        if (!ClientConfig.ORIENTATION_AWARE_LINEAR_UI.get()) {
            return false;
        }

        return isWallMounted(state);
    }

    /**
     * Only the first face or attach_face property is checked, case-insensitively against "wall"; a
     * state with neither property counts as not wall-mounted.
     */
    private static boolean isWallMounted(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            String name = property.getName();

            // Wall mounting is read from a "face" or "attach_face" property.
            if (!"face".equals(name) && !"attach_face".equals(name)) {
                continue;
            }

            String value = getPropertyValueAsString(state, property);
            return "wall".equalsIgnoreCase(value);
        }

        return false;
    }

    private static String getPropertyValueAsString(BlockState state, Property<?> property) {
        return String.valueOf(state.getValue(property));
    }

    /**
     * Java's % keeps the dividend's sign, so negative results are shifted up; -90 becomes 270.
     */
    private static double positiveModulo(double value, double modulo) {
        double result = value % modulo;
        return result < 0.0 ? result + modulo : result;
    }
}
