// Stand-in of Minecraft's block state Property: a name and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Equal only by identity here, while Minecraft's compares name and value class.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> possibleValues;

    public Property(String name, Class<T> valueClass, List<T> possibleValues) {
        this.name = name;
        this.valueClass = valueClass;
        this.possibleValues = possibleValues;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return possibleValues;
    }
}
