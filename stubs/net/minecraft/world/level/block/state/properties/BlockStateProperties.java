// Stand-in for Minecraft's BlockStateProperties: the two boolean properties the mod reads.
package net.minecraft.world.level.block.state.properties;

public enum BlockStateProperties {
    WATERLOGGED, FALLING
}
