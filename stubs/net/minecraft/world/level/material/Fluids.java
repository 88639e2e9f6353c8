// Stand-in for Minecraft's Fluids: water and lava, source and flowing, and none.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final FlowingFluid WATER = new FlowingFluid("water", false);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("flowing_water", false);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", true);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("flowing_lava", true);
}
