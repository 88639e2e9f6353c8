// Stand-in for Minecraft's ChunkAccess: a chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkAccess {
    protected final Level level;
    private final ChunkPos pos;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    /**
     * Always FULL in this stub, unlike Minecraft, where it is the chunk's saved generation status.
     */
    public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }
}
