// Stand-in for Minecraft's BlockState: a block, the liquid it holds and its waterlogged flag.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class BlockState {
    private final Block block;
    private final FluidState fluid;
    private final boolean waterlogged;

    public BlockState(Block block, FluidState fluid, boolean waterlogged) {
        this.block = block;
        this.fluid = fluid;
        this.waterlogged = waterlogged;
    }

    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean canBeReplaced() { return block.replaceable; }

    public FluidState getFluidState() { return waterlogged ? Fluids.WATER.getSource(false) : fluid; }

    public boolean hasProperty(BlockStateProperties property) {
        return property == BlockStateProperties.WATERLOGGED && block instanceof SimpleWaterloggedBlock;
    }

    /**
     * Any property reads the waterlogged flag here, even on blocks without one; the game throws
     * IllegalArgumentException for a property the block lacks.
     */
    public boolean getValue(BlockStateProperties property) { return waterlogged; }

    public BlockState setValue(BlockStateProperties property, boolean value) { return new BlockState(block, fluid, value); }
}
