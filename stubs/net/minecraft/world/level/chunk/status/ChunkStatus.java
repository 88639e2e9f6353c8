// Stand-in for Minecraft's ChunkStatus: chunks here are always fully generated.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    FULL;

    public boolean isOrAfter(ChunkStatus status) { return compareTo(status) >= 0; }
}
