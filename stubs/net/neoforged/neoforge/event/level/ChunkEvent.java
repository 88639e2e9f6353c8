// Stand-in for NeoForge's ChunkEvent: a chunk was loaded or is being unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk) {
        super(chunk.getLevel());
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() { return chunk; }

    /**
     * Unlike NeoForge's Load, this has no flag for newly generated chunks.
     */
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk) { super(chunk); }
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk) { super(chunk); }
    }
}
