// Stand-in for Minecraft's Blocks: the few blocks the mod and its host use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", true);
    public static final Block STONE = new Block("stone", false);
    public static final Block SHORT_GRASS = new Block("short_grass", true);
    public static final Block OBSIDIAN = new Block("obsidian", false);
    public static final Block COBBLESTONE = new Block("cobblestone", false);
    public static final Block OAK_FENCE = new FenceBlock("oak_fence");
    public static final Block WATER = new LiquidBlock("water", Fluids.WATER);
    public static final Block LAVA = new LiquidBlock("lava", Fluids.LAVA);

    static class FenceBlock extends Block implements SimpleWaterloggedBlock {
        FenceBlock(String name) { super(name, false); }
    }
}
