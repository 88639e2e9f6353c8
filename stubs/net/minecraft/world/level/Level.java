// Stand-in for Minecraft's Level: blocks by position, loaded chunks, game time and liquid ticks.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FlowingFluid;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.FluidInteractionRegistry;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(new ResourceLocation("minecraft", "the_nether"));

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Long> liquidTicks = new LinkedHashMap<>();
    protected final Set<ChunkPos> chunks = new HashSet<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return false; }
    public long getGameTime() { return gameTime; }
    /**
     * These bounds are fixed for every dimension here; in the game the nether builds from 0 to
     * 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    public boolean hasChunk(int chunkX, int chunkZ) { return chunks.contains(new ChunkPos(chunkX, chunkZ)); }

    public LevelChunk getChunk(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /** Flag 1 notifies neighbours: the event, liquid interactions and liquid ticks. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos.asLong(), state);
        if ((flags & 1) == 0) return true;
        if (state.getBlock() instanceof LiquidBlock && FluidInteractionRegistry.canInteract(this, pos)) return true;
        NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state));
        scheduleLiquidTick(pos);
        for (Direction d : Direction.values()) {
            scheduleLiquidTick(pos.relative(d));
        }
        return true;
    }

    private void scheduleLiquidTick(BlockPos pos) {
        if (getFluidState(pos).getType() instanceof FlowingFluid fluid) {
            liquidTicks.putIfAbsent(pos.asLong(), gameTime + fluid.getTickDelay(this));
        }
    }

    public void tick() {
        gameTime++;
        List<Long> due = liquidTicks.entrySet().stream().filter(e -> e.getValue() <= gameTime).map(Map.Entry::getKey).toList();
        for (long packed : due) {
            liquidTicks.remove(packed);
            BlockPos pos = BlockPos.of(packed);
            if (getFluidState(pos).getType() instanceof FlowingFluid fluid) {
                fluid.tick(this, pos, getFluidState(pos));
            }
        }
        // Only LevelTickEvent.Post is posted; NeoForge also posts LevelTickEvent.Pre before a
        // level ticks.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
