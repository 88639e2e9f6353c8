// Stand-in for Minecraft's Blocks: the few blocks the mod and its host use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

/**
 * This stub holds only these eight blocks, unlike Minecraft's Blocks, which registers every
 * vanilla block.
 */
public final class Blocks {
    public static final Block AIR = new Block(true);
    public static final Block STONE = new Block(false);
    public static final Block SHORT_GRASS = new Block(true);
    public static final Block OBSIDIAN = new Block(false);
    public static final Block COBBLESTONE = new Block(false);
    public static final Block OAK_FENCE = new FenceBlock();
    public static final Block WATER = new LiquidBlock(Fluids.WATER);
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA);

    static class FenceBlock extends Block implements SimpleWaterloggedBlock {
        FenceBlock() { super(false); }
    }
}
