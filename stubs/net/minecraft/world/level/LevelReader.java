// Stand-in for Minecraft's LevelReader: a block reader that knows its loaded chunks.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);
}
