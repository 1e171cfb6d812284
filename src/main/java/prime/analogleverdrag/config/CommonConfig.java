/*
 * Declares the single common option, fair crank mode, in a spec registered as the COMMON config so
 * that both physical sides load it.
 */
package prime.analogleverdrag.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings shared by client and server.
 */
public final class CommonConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue FAIR_CRANK_MODE = BUILDER
            .comment("Cranks turn one step per 4 ticks of mouse movement along the dial, sent as relative steps.")
            .define("fairCrankMode", false);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private CommonConfig() {
    }
}
