// Stand-in of Minecraft's Shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class Shapes {
    /**
     * Builds a new shape on each call, while Minecraft returns one shared instance.
     */
    public static VoxelShape block() {
        return new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));
    }
}
