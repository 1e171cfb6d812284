// Stand-in of Minecraft's Player: position, rotation, hands, cooldowns and inventory.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player {
    private final Level level;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Inventory inventory = new Inventory();
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    public int swingCount;

    public Player(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    /**
     * Fixed standing eye height, even while shiftKeyDown is set; the game uses the pose's height,
     * which is lower when crouching.
     */
    public double getEyeY() {
        return y + 1.62;
    }

    public double getZ() {
        return z;
    }

    public double distanceToSqr(double x, double y, double z) {
        return (this.x - x) * (this.x - x) + (this.y - y) * (this.y - y) + (this.z - z) * (this.z - z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void turn(double yaw, double pitch) {
        yRot += (float) yaw * 0.15F;
        xRot = Math.min(90.0F, Math.max(-90.0F, xRot + (float) pitch * 0.15F));
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void swing(InteractionHand hand) {
        swingCount++;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    /**
     * Ignores hand, so an off-hand stack replaces the main-hand item, unlike in the game.
     */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        mainHandItem = stack;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
