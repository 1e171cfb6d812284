// Stand-in of Minecraft's BlockStateProperties: the face-attached blocks' two properties.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final Property<AttachFace> ATTACH_FACE = new Property<>("face", AttachFace.class, List.of(AttachFace.values()));
    /**
     * A plain Property here, while Minecraft's is a direction property limited to the horizontal
     * plane.
     */
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.class,
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
}
