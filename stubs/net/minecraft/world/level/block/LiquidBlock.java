// Stand-in for Minecraft's LiquidBlock: the block that holds a liquid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid) {
        super(true);
        this.fluid = fluid;
    }

    @Override
    public BlockState defaultBlockState() { return fluid.getSource(false).createLegacyBlock(); }
}
