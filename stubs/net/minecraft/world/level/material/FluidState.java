// Stand-in for Minecraft's FluidState: a liquid, its amount (source 8, flowing 1-7, falling 8) and falling flag.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public record FluidState(Fluid type, int amount, boolean falling) {
    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type instanceof FlowingFluid f && f.getSource() == f; }

    public boolean hasProperty(BlockStateProperties property) {
        return property == BlockStateProperties.FALLING && !isEmpty();
    }

    /**
     * Returns the falling flag whatever property is asked for, unlike Minecraft, which reads the
     * named property.
     */
    public boolean getValue(BlockStateProperties property) { return falling; }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }
}
