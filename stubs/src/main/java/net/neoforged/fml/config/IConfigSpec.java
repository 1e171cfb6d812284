// Stand-in of NeoForge's IConfigSpec.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
