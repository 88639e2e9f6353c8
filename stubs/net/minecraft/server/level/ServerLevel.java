// Stand-in for Minecraft's ServerLevel, with the player and chunk actions the game fires events for.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {

    /** The spawn area, chunks -2 to 1 on both axes, is loaded from the start. */
    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
        for (int x = -2; x < 2; x++) {
            for (int z = -2; z < 2; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
    }

    /**
     * Minecraft's ServerLevel has no breakBlock, placeBlock, loadChunk or unloadChunk; these post
     * the events that the game's own break, place and chunk code posts.
     */
    public void breakBlock(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this, pos, getBlockState(pos)));
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void placeBlock(BlockPos pos, BlockState state) {
        setBlock(pos, state, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(this, pos, state));
    }

    public void loadChunk(ChunkPos pos) {
        chunks.add(pos);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(this, pos)));
    }

    public void unloadChunk(ChunkPos pos) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(this, pos)));
        chunks.remove(pos);
    }
}
