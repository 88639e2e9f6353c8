// Stand-in for Minecraft's LevelAccessor: a level that blocks can be set in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
