// Stand-in host: boots the client with a GLFW window, the integrated server and the mods found
// through META-INF/neoforge.mods.toml, and runs ticks and frames.
package standin;

import com.mojang.blaze3d.platform.Window;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;

public class Host {
    // The block in front of the player's eyes, which look south from (0.5, 64, 0.5).
    public static final BlockPos IN_FRONT = new BlockPos(0, 65, 2);
    private static Host instance;
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft minecraft;

    private Host() throws Exception {
        OtherMods.register();
        minecraft = new Minecraft(new Window(854, 480, "Stand-in host"), server);
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level);
        minecraft.player.setPos(0.5, 64.0, 0.5);
        server.player.setPos(0.5, 64.0, 0.5);
        loadMods();
    }

    public static Host start() throws Exception {
        if (instance == null) {
            instance = new Host();
        }
        return instance;
    }

    public BlockState place(BlockPos pos, String id) {
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
        place(pos, state);
        return state;
    }

    // The same block in both levels, as the client would have received it; then the crosshair follows.
    public void place(BlockPos pos, BlockState state) {
        minecraft.level.setBlock(pos, state, 3);
        server.overworld().setBlock(pos, state, 3);
        minecraft.pick();
    }

    public void tick() {
        minecraft.tick();
        server.tick();
    }

    public GuiGraphics frame() {
        GLFW.glfwPollEvents();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics;
    }

    // Constructs each class marked @Mod, read as bytes so that no mixin class is loaded, then
    // posts the payload registration on its mod bus.
    private static void loadMods() throws Exception {
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystems.newFileSystem(uri, Map.of());
            }
            Path root = Path.of(uri).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) {
                    String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                    Class<?> modClass = Class.forName(name);
                    IEventBus modBus = BusBuilder.builder().build();
                    // Only a public (IEventBus, ModContainer) constructor works here; NeoForge
                    // also accepts constructors taking any of IEventBus, ModContainer and Dist,
                    // including none.
                    modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer());
                    // Only payload registration is posted here; NeoForge's loader also posts setup
                    // events such as FMLCommonSetupEvent and FMLClientSetupEvent on the mod bus.
                    modBus.post(new RegisterPayloadHandlersEvent());
                }
            }
        }
    }
}
