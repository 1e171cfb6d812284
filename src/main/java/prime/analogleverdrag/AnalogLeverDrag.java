/*
 * Wires the mod into NeoForge when it is constructed. Both config specs are registered with the
 * container, and payload registration is hooked onto the mod bus. On a physical client only, it
 * also adds game-bus listeners for block clicks, client ticks, mouse buttons, wheel scrolling, the
 * start of each frame and the GUI overlay. The server-bound payloads go to handlers that act on
 * levers, and the single client-bound payload carries the server's lever state back. debugLog is
 * the shared logging entry point for the other classes.
 */
package prime.analogleverdrag;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import prime.analogleverdrag.client.ClientEvents;
import prime.analogleverdrag.client.LeverDragClient;
import prime.analogleverdrag.client.LeverDragOverlay;
import prime.analogleverdrag.config.ClientConfig;
import prime.analogleverdrag.config.CommonConfig;
import prime.analogleverdrag.network.ClientboundLeverSync;
import prime.analogleverdrag.network.ServerboundCrankStep;
import prime.analogleverdrag.network.ServerboundLeverDragState;
import prime.analogleverdrag.network.ServerboundSetLeverSignal;
import prime.analogleverdrag.network.ServerboundSetWrenchInversion;
import prime.analogleverdrag.network.ServerboundWrenchPickup;

/**
 * The mod's start: registers both configs and the payloads, and on the client the input, tick,
 * frame and overlay listeners.
 */
@Mod(AnalogLeverDrag.MODID)
public final class AnalogLeverDrag {
    /**
     * Also the namespace of each payload type id shown and the name of the logger.
     */
    public static final String MODID = "analogleverdrag";
    private static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public AnalogLeverDrag(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        container.registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC);
        modBus.addListener(RegisterPayloadHandlersEvent.class, AnalogLeverDrag::registerPayloads);

        // Keeps the listeners that refer to client-only classes off a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            NeoForge.EVENT_BUS.addListener(ClientEvents::onRightClickBlock);
            NeoForge.EVENT_BUS.addListener(ClientEvents::onClientTick);
            NeoForge.EVENT_BUS.addListener(ClientEvents::onMouseButton);
            // When LeverDragClient.onMouseScroll reports the scroll as used, the event is
            // cancelled so vanilla scroll handling, such as hotbar selection, does not also run.
            NeoForge.EVENT_BUS.addListener(InputEvent.MouseScrollingEvent.class, event -> {
                if (LeverDragClient.onMouseScroll(event.getScrollDeltaY())) {
                    event.setCanceled(true);
                }
            });
            // Runs LeverDragClient.frame at the start of each rendered frame, which can be more
            // often than the client tick.
            NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> LeverDragClient.frame());
            NeoForge.EVENT_BUS.addListener(LeverDragOverlay::render);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Payload protocol version "1", which has to match on client and server for these
        // payloads.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(ServerboundLeverDragState.TYPE, ServerboundLeverDragState.STREAM_CODEC, ServerboundLeverDragState::handle);
        registrar.playToServer(ServerboundSetLeverSignal.TYPE, ServerboundSetLeverSignal.STREAM_CODEC, ServerboundSetLeverSignal::handle);
        registrar.playToServer(ServerboundCrankStep.TYPE, ServerboundCrankStep.STREAM_CODEC, ServerboundCrankStep::handle);
        registrar.playToServer(ServerboundSetWrenchInversion.TYPE, ServerboundSetWrenchInversion.STREAM_CODEC, ServerboundSetWrenchInversion::handle);
        registrar.playToServer(ServerboundWrenchPickup.TYPE, ServerboundWrenchPickup.STREAM_CODEC, ServerboundWrenchPickup::handle);
        // The only client-bound payload; it returns the server's physical signal, logical signal
        // and inversion flag.
        registrar.playToClient(ClientboundLeverSync.TYPE, ClientboundLeverSync.STREAM_CODEC, ClientboundLeverSync::handle);
    }

    /**
     * Goes to SLF4J at debug level, so the message appears only when debug logging is enabled for
     * the logger named by MODID; args fill the {} placeholders in order.
     */
    public static void debugLog(String message, Object... args) {
        LOGGER.debug(message, args);
    }
}
