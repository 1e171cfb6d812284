// Stand-in of Minecraft's Item; its id lives in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {
}
