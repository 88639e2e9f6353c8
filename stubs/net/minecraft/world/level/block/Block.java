// Stand-in for Minecraft's Block: a kind of block, replaceable (like air or a plant) or not.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    public final boolean replaceable;

    public Block(boolean replaceable) { this.replaceable = replaceable; }

    public BlockState defaultBlockState() { return new BlockState(this, Fluids.EMPTY.defaultFluidState(), false); }
}
