// Stand-in for Minecraft's LevelChunk: a fully loaded chunk, reading its level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) { super(level, pos); }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
