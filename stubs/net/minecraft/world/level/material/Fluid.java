// Stand-in for Minecraft's Fluid: a kind of liquid (or none).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final String name;

    public Fluid(String name) { this.name = name; }

    public boolean isSame(Fluid other) { return other == this; }

    public FluidState defaultFluidState() { return new FluidState(this, 0, false); }

    /**
     * Gives air for any fluid that does not override it, unlike Minecraft, where this method is
     * abstract.
     */
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    @Override
    public String toString() { return name; }
}
