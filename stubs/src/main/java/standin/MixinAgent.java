// Stand-in host: Java agent that applies the mod's mixins at class load.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {

    // The JVM's own stderr: stdout is Surefire's channel, and its later System.err is lost on halt.
    static final PrintStream ERR = System.err;

    private static final String[] SKIPPED = {
        "java.", "jdk.", "sun.", "standin.", "org.spongepowered.", "org.objectweb.asm.", "com.google."
    };

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), "UTF-8"))) {
                boolean inMixins = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("[")) {
                        inMixins = line.equals("[[mixins]]");
                    } else if (inMixins && line.matches("config\\s*=\\s*\"[^\"]+\".*")) {
                        Mixins.addConfiguration(line.split("\"")[1]);
                    }
                }
            }
        }
        // No launcher drives the phases here, so reach DEFAULT before any target class loads.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        MixinAgentService service = (MixinAgentService) MixinService.getService();
        instrumentation.addTransformer(new MixinAgent(service.createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        String name = className == null ? "java." : className.replace('/', '.');
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return null;
            }
        }
        try {
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            return result == bytes ? null : result;
        } catch (Throwable t) {
            // The JVM would swallow this and load the class unpatched.
            ERR.println("Mixin failed on " + name);
            t.printStackTrace(ERR);
            Runtime.getRuntime().halt(1);
            return null;
        }
    }
}
