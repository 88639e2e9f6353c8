/*
 * Moves fluid source blocks down one block at a time on the server. Block events find candidate
 * positions and schedule them, and a per-dimension tick loop runs the steps that are due.
 * scheduleIfAbsent records a position in the pending map with a ready game time and adds it to the
 * falling set. onLevelTick takes due positions, within a per-tick budget, and hands each one to
 * stepFall. stepFall then does one of four things: it moves the source into the block below and
 * reschedules it, removes it in two phases when it rests on a same-type source, resolves an
 * interaction with a different fluid, or stops tracking it. Chunk unload, level unload and server
 * stop each drop the scheduling state they cover.
 */
package com.bratedex.ffwaterfalls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.FluidInteractionRegistry;

/**
 * Makes fluid source blocks fall, with support for:
 * - Fall-through waterlog blocks (configurable per-fluid via Config)
 * - Same-fluid stacking/merging (removal on same-source-below)
 * - Cross-fluid interactions via FluidInteractionRegistry
 */
public final class FluidFallHandler {

    private FluidFallHandler() {}

    /**
     * Holds scheduling state per dimension. Only data() creates entries, so a handler that finds
     * no entry has nothing tracked in that dimension.
     */
    private static final Map<ResourceKey<Level>, DimData> DATA = new ConcurrentHashMap<>();

    /**
     * Number of ticks to wait before retrying a position whose own chunk, or the chunk below it,
     * is not loaded.
     */
    private static final int UNLOADED_RETRY_DELAY = 20;

    private static final class DimData {
        /**
         * Maps a packed BlockPos to the game time at which its next fall step may run.
         */
        final ConcurrentHashMap<Long, Long> pending = new ConcurrentHashMap<>();
        /**
         * Holds the positions currently being moved. isFalling reports from this set, and it is
         * kept in step with the pending entries.
         */
        final Set<Long> falling = ConcurrentHashMap.newKeySet();
        /**
         * Holds sources found resting on a same-type source. Each is removed on its next step if
         * it still rests there.
         */
        final Set<Long> pendingRemove = ConcurrentHashMap.newKeySet();
    }

    private static DimData data(Level level) {
        return DATA.computeIfAbsent(level.dimension(), k -> new DimData());
    }

    /**
     * Lets other code ask whether a position is mid-fall. It returns false when the dimension has
     * no state yet.
     */
    public static boolean isFalling(Level level, BlockPos pos) {
        DimData d = DATA.get(level.dimension());
        return d != null && d.falling.contains(pos.asLong());
    }

    /**
     * Shifting the block X and Z right by 4 gives chunk coordinates, rounding toward negative
     * infinity. For example, x = -1 maps to chunk -1 and x = 17 maps to chunk 1.
     */
    private static boolean isChunkLoaded(Level level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Public entry point. Client-side levels are ignored, so scheduling only happens on the
     * server.
     */
    public static void trySchedule(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        scheduleIfAbsent(level, pos);
    }

    // =========================================================================
    // Event handlers
    // =========================================================================

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        LevelAccessor level = event.getLevel();
        if (level.isClientSide() || !(level instanceof Level realLevel)) return;

        BlockPos pos = event.getPos();

        // The notified block may itself be a source that has just gained room to fall.
        if (isAnyFluidSource(event.getState())) {
            scheduleIfAbsent(realLevel, pos);
        }

        // A change at this position can take away the support of a source resting on top, so the
        // block above is checked too.
        BlockPos above = pos.above();
        if (isAnyFluidSource(level.getBlockState(above))) {
            scheduleIfAbsent(realLevel, above);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        LevelAccessor level = event.getLevel();
        if (level.isClientSide() || !(level instanceof Level realLevel)) return;

        if (isAnyFluidSource(event.getPlacedBlock())) {
            scheduleIfAbsent(realLevel, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        LevelAccessor level = event.getLevel();
        if (level.isClientSide() || !(level instanceof Level realLevel)) return;

        // Both the liquid position and the placed-block position are checked, since either one may
        // now hold a source.
        BlockPos liquidPos = event.getLiquidPos();
        if (isAnyFluidSource(level.getBlockState(liquidPos))) {
            scheduleIfAbsent(realLevel, liquidPos);
        }
        BlockPos pos = event.getPos();
        if (isAnyFluidSource(level.getBlockState(pos))) {
            scheduleIfAbsent(realLevel, pos);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        LevelAccessor level = event.getLevel();
        if (level.isClientSide() || !(level instanceof Level realLevel)) return;

        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        DimData d = DATA.get(realLevel.dimension());
        if (d == null) return;

        long posLong = pos.asLong();
        // The non-short-circuit | makes all three removals run even after an earlier one succeeds.
        // This way no stale entry survives in any of the structures.
        boolean wasTracked = d.pending.remove(posLong) != null
                | d.falling.remove(posLong)
                | d.pendingRemove.remove(posLong);

        if (wasTracked || isAnyFluidSource(state)) {
            // The fluid type of the broken block decides which sources scheduleStackAbove accepts.
            // A column of a different fluid stops the scan at its first block.
            Fluid fluid = state.getFluidState().getType();

            if (!state.getFluidState().isEmpty()) {
                // Block held fluid — process the stack above
                scheduleStackAbove(realLevel, d, pos, fluid);
            } else {
                // Block held no fluid — wake a source directly above
                BlockPos above = pos.above();
                if (isAnyFluidSource(realLevel.getBlockState(above))) {
                    scheduleIfAbsent(realLevel, above);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        DimData d = DATA.get(level.dimension());
        if (d == null) return;

        // These are the chunk bounds in block coordinates. Every tracked position inside this X/Z
        // range is dropped at any Y, so no entry keeps pointing into the unloaded chunk.
        ChunkPos cp = event.getChunk().getPos();
        int minX = cp.getMinBlockX();
        int maxX = cp.getMaxBlockX();
        int minZ = cp.getMinBlockZ();
        int maxZ = cp.getMaxBlockZ();

        removePositionsInChunk(d.pending, minX, maxX, minZ, maxZ);
        removePositionsInChunk(d.falling, minX, maxX, minZ, maxZ);
        removePositionsInChunk(d.pendingRemove, minX, maxX, minZ, maxZ);
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Rescanning is gated by config. When it is enabled, it visits every column and height of
        // the loaded chunk.
        if (!Config.RESCAN_CHUNK_ON_LOAD.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        rescanChunkForFallableSources(level, chunk);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        // Dropping the dimension entry discards all of its pending steps. A later schedule
        // recreates the entry empty.
        DATA.remove(level.dimension());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every dimension, so no positions carry over after the server stops.
        DATA.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) return;

        DimData d = DATA.get(level.dimension());
        // There is nothing to do until an event or trySchedule has put a position into pending.
        if (d == null || d.pending.isEmpty()) return;

        long gameTime = level.getGameTime();
        // The budget caps both collected and executed steps. With a budget of 0, one entry is
        // collected, but the loop below exits before running it.
        int budget = Config.MAX_FALL_STEPS_PER_TICK.get();

        List<Long> due = null;
        // Due positions are collected before any step runs, in map iteration order rather than by
        // ready time. Every schedule call sets a ready time at least one tick ahead, so entries
        // added during this tick wait for later ticks.
        for (Map.Entry<Long, Long> e : d.pending.entrySet()) {
            if (e.getValue() > gameTime) continue;
            if (due == null) due = new ArrayList<>(Math.min(d.pending.size(), budget));
            due.add(e.getKey());
            if (due.size() >= budget) break;
        }
        if (due == null) return;

        int used = 0;
        for (Long posLong : due) {
            if (used >= budget) break;

            // The entry is read again because an earlier step in this loop may have removed it or
            // pushed it later, for example through clearFalling or scheduleForced on a
            // neighbouring position.
            Long readyAt = d.pending.get(posLong);
            if (readyAt == null || readyAt > gameTime) continue;

            BlockPos pos = BlockPos.of(posLong);
            // A position in an unloaded chunk is pushed back 20 ticks and does not use any of the
            // budget.
            if (!isChunkLoaded(serverLevel, pos)) {
                d.pending.put(posLong, gameTime + UNLOADED_RETRY_DELAY);
                continue;
            }

            // The entry is removed before stepping. It stays pending only if something during
            // stepFall schedules this position again.
            d.pending.remove(posLong);
            stepFall(serverLevel, d, pos);
            used++;

            // If nothing rescheduled this position, it is no longer falling.
            if (!d.pending.containsKey(posLong)) {
                d.falling.remove(posLong);
            }
        }
    }

    // =========================================================================
    // Scheduling helpers
    // =========================================================================

    private static void scheduleIfAbsent(Level level, BlockPos pos) {
        // Three guards run first: the level must be a server level, the chunk must be loaded, and
        // the chunk must have reached FULL status. As a result, block states are never read from a
        // chunk that is still generating.
        if (!(level instanceof ServerLevel)) return;
        if (!isChunkLoaded(level, pos)) return;
        if (!level.getChunk(pos).getPersistedStatus().isOrAfter(ChunkStatus.FULL)) return;

        BlockState state = level.getBlockState(pos);
        FluidState fs = state.getFluidState();
        if (fs.isEmpty()) return;
        // Only source blocks fall. Flowing fluid is never scheduled by this method.
        if (!fs.isSource()) return;

        Fluid fluid = fs.getType();

        BlockPos belowPos = pos.below();
        boolean belowLoaded = isChunkLoaded(level, belowPos);
        BlockState below = belowLoaded ? level.getBlockState(belowPos) : null;

        // An unloaded block below counts as room to fall. The tick loop then retries every 20
        // ticks until that chunk loads.
        boolean shouldFall = !belowLoaded || canFallThrough(level, belowPos, below, fluid);
        if (!shouldFall) return;

        DimData d = data(level);
        long posLong = pos.asLong();
        // The delay is at least one tick. For example, at game time 100 with a configured fall
        // speed of 0, the step is ready at 101.
        int delay = Math.max(1, Config.getFallSpeed(fluid));
        long readyAt = level.getGameTime() + delay;

        // putIfAbsent keeps any earlier schedule, so repeated events never push a position's ready
        // time later. falling is only changed when the entry is new.
        if (d.pending.putIfAbsent(posLong, readyAt) == null) {
            d.falling.add(posLong);
        }
    }

    /**
     * Unlike scheduleIfAbsent, this overwrites any existing ready time and runs none of the block
     * checks.
     */
    private static void scheduleForced(Level level, DimData d, BlockPos pos, int delayTicks) {
        long posLong = pos.asLong();
        long readyAt = level.getGameTime() + Math.max(1, delayTicks);
        d.pending.put(posLong, readyAt);
        d.falling.add(posLong);
    }

    /**
     * Removes the position from all three structures, which ends its tracking completely.
     */
    private static void clearFalling(DimData d, BlockPos pos) {
        long posLong = pos.asLong();
        d.falling.remove(posLong);
        d.pendingRemove.remove(posLong);
        d.pending.remove(posLong);
    }

    /**
     * Both overloads, one for map keys and one for plain sets, apply the same inclusive X/Z bounds
     * test to each packed position.
     */
    private static void removePositionsInChunk(Map<Long, ?> map, int minX, int maxX, int minZ, int maxZ) {
        map.keySet().removeIf(posLong -> {
            int x = BlockPos.getX(posLong);
            int z = BlockPos.getZ(posLong);
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        });
    }

    private static void removePositionsInChunk(Set<Long> set, int minX, int maxX, int minZ, int maxZ) {
        set.removeIf(posLong -> {
            int x = BlockPos.getX(posLong);
            int z = BlockPos.getZ(posLong);
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        });
    }

    // =========================================================================
    // Chunk rescan
    // =========================================================================

    private static void rescanChunkForFallableSources(ServerLevel level, LevelChunk chunk) {
        ChunkPos cp = chunk.getPos();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = cp.getMinBlockX() + lx;
                int z = cp.getMinBlockZ() + lz;

                // Scans each column from the top down. The loop stops above minY, so the bottom
                // layer is skipped.
                for (int y = maxY - 1; y > minY; y--) {
                    cursor.set(x, y, z);
                    BlockState state = chunk.getBlockState(cursor);
                    FluidState fs = state.getFluidState();
                    if (fs.isEmpty() || !fs.isSource()) continue;
                    // Only plain liquid blocks and blocks with WATERLOGGED set to true are
                    // considered.
                    if (!(state.getBlock() instanceof LiquidBlock)
                            && !(state.hasProperty(BlockStateProperties.WATERLOGGED)
                                    && state.getValue(BlockStateProperties.WATERLOGGED))) continue;

                    Fluid fluid = fs.getType();
                    BlockPos belowPos = cursor.below();
                    // Unlike scheduleIfAbsent, an unloaded block below skips the source here
                    // instead of scheduling it.
                    if (!isChunkLoaded(level, belowPos)) continue;
                    BlockState below = level.getBlockState(belowPos);
                    if (canFallThrough(level, belowPos, below, fluid)) {
                        // An immutable copy is needed because cursor changes on the next
                        // iteration. scheduleIfAbsent repeats all of its own checks.
                        scheduleIfAbsent(level, cursor.immutable());
                    }
                }
            }
        }
    }

    // =========================================================================
    // Fluid helpers
    // =========================================================================

    private static boolean isAnyFluidSource(BlockState state) {
        FluidState fluid = state.getFluidState();
        return !fluid.isEmpty() && fluid.isSource();
    }

    private static boolean isSameTypeSource(BlockState state, Fluid fluid) {
        FluidState fs = state.getFluidState();
        return !fs.isEmpty() && fs.isSource() && fs.getType().isSame(fluid);
    }

    private static boolean isSameTypeFluid(BlockState state, Fluid fluid) {
        FluidState fs = state.getFluidState();
        return !fs.isEmpty() && fs.getType().isSame(fluid);
    }

    /**
     * Only a waterloggable block that is not yet waterlogged can accept fluid. The null first
     * argument runs the placement check without an acting entity.
     */
    private static boolean canWaterlogWith(Level level, BlockPos pos, BlockState state, Fluid fluid) {
        if (!(state.getBlock() instanceof SimpleWaterloggedBlock waterlogged)) return false;
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)) return false;
        return waterlogged.canPlaceLiquid(null, level, pos, state, fluid);
    }

    private static boolean isOtherFluid(BlockState state, Fluid fluid) {
        FluidState fs = state.getFluidState();
        return !fs.isEmpty() && !fs.getType().isSame(fluid);
    }

    /**
     * Returns true if the given block holds up a same-type flowing fluid above it.
     * Waterloggable blocks count as non-supporting when fall-through is enabled for the fluid.
     */
    private static boolean isSolidSupport(Level level, BlockPos pos, BlockState state, Fluid fluid) {
        // The order of checks matters. A same-type source supports before the same-type flowing
        // check can return false, and any other fluid supports. For example, flowing water above
        // lava is supported, but flowing water above flowing water is not.
        if (state.isAir()) return false;
        if (isSameTypeSource(state, fluid)) return true;
        if (isSameTypeFluid(state, fluid)) return false;
        if (isOtherFluid(state, fluid)) return true;
        if (state.canBeReplaced()) return false;

        if (Config.getFallThroughWaterloggable(fluid) && canWaterlogWith(level, pos, state, fluid)) {
            return false;
        }

        return true;
    }

    private static boolean isUnsupportedSameTypeFlow(Level level, BlockPos pos, BlockState state, Fluid fluid) {
        FluidState fs = state.getFluidState();
        // Returns true only for a same-type flowing block whose own block below is loaded and does
        // not support it. If that block below is unloaded, the flow is treated as supported.
        if (fs.isEmpty() || fs.isSource() || !fs.getType().isSame(fluid)) return false;
        BlockPos under = pos.below();
        if (!isChunkLoaded(level, under)) return false;
        return !isSolidSupport(level, under, level.getBlockState(under), fluid);
    }

    /**
     * Core fall-through check. Returns true if the fluid should continue falling
     * into the given block.
     */
    private static boolean canFallThrough(Level level, BlockPos belowPos, BlockState belowState, Fluid fluid) {
        // The checks run in a fixed order. Air passes and a same-type source blocks. A same-type
        // flow passes only when ALWAYS_FALL_AT_LEAST_ONE_BLOCK is on and that flow is itself
        // unsupported. Any other fluid blocks, and stepFall handles that case separately.
        // Replaceable blocks pass, and empty waterloggable blocks pass when fall-through is
        // enabled for the fluid.
        if (belowState.isAir()) return true;
        if (isSameTypeSource(belowState, fluid)) return false;
        if (isSameTypeFluid(belowState, fluid)) {
            if (!Config.ALWAYS_FALL_AT_LEAST_ONE_BLOCK.get()) return false;
            return isUnsupportedSameTypeFlow(level, belowPos, belowState, fluid);
        }
        if (isOtherFluid(belowState, fluid)) return false;
        if (belowState.canBeReplaced()) return true;

        if (Config.getFallThroughWaterloggable(fluid) && canWaterlogWith(level, belowPos, belowState, fluid)) return true;

        return false;
    }

    // =========================================================================
    // Block manipulation
    // =========================================================================

    private static void clearFluidAt(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        // A liquid block becomes air. A waterlogged block stays and only loses its fluid. Any
        // other block is replaced by air.
        if (state.getBlock() instanceof LiquidBlock) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
        } else if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), flags);
        } else {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
        }
    }

    private static void placeFluidAt(ServerLevel level, BlockPos dest, BlockState destState,
                                     Fluid fluid, BlockState sourceState, int flags) {
        // Waterlogging the destination is preferred over replacing it, so an eligible block stays
        // in place.
        if (Config.getFallThroughWaterloggable(fluid) && canWaterlogWith(level, dest, destState, fluid)) {
            level.setBlock(dest, destState.setValue(BlockStateProperties.WATERLOGGED, true), flags);
            return;
        }

        BlockState liquidState;
        // The source's own block state is reused when it is a liquid block. A waterlogged source
        // instead produces the still source block of its fluid, or the fluid's default state for
        // fluid types that do not flow.
        if (sourceState.getBlock() instanceof LiquidBlock) {
            liquidState = sourceState;
        } else if (fluid instanceof FlowingFluid flowing) {
            liquidState = flowing.getSource(false).createLegacyBlock();
        } else {
            liquidState = fluid.defaultFluidState().createLegacyBlock();
        }
        level.setBlock(dest, liquidState, flags);
    }

    // =========================================================================
    // Stack & interaction
    // =========================================================================

    private static void scheduleStackAbove(Level level, DimData d, BlockPos emptiedPos, Fluid fluid) {
        // Walks upward from the emptied block, scheduling each same-type source. It stops at a
        // different block, an unloaded chunk, or after MAX_STACK_SCAN blocks. For example, with a
        // maximum of 3 and four sources above, only the lowest three are offered. scheduleIfAbsent
        // still decides whether each one can fall.
        int max = Config.MAX_STACK_SCAN.get();
        BlockPos.MutableBlockPos cursor = emptiedPos.mutable().move(Direction.UP);

        for (int i = 0; i < max && isChunkLoaded(level, cursor); i++) {
            BlockState state = level.getBlockState(cursor);
            if (!isSameTypeSource(state, fluid)) break;
            scheduleIfAbsent(level, cursor.immutable());
            cursor.move(Direction.UP);
        }
    }

    private static boolean handleSameSourceBelow(ServerLevel level, DimData d, BlockPos pos, Fluid fluid) {
        // Removal happens in two phases. The first visit marks the position and reschedules it
        // after the fall delay. A second visit that still finds a same-type source below removes
        // this fluid and wakes the stack above. The method returns true in both cases so that
        // stepFall stops.
        if (!Config.getRemoveOnSameSource(fluid)) return false;

        BlockPos belowPos = pos.below();
        if (!isChunkLoaded(level, belowPos)) return false;

        BlockState belowState = level.getBlockState(belowPos);
        if (!isSameTypeSource(belowState, fluid)) return false;

        long posLong = pos.asLong();
        if (d.pendingRemove.contains(posLong)) {
            clearFluidAt(level, pos, level.getBlockState(pos), 3);
            clearFalling(d, pos);
            scheduleStackAbove(level, d, pos, fluid);
            return true;
        }

        d.pendingRemove.add(posLong);
        scheduleForced(level, d, pos, Config.getFallSpeed(fluid));
        return true;
    }

    private static void resolveCrossFluidFall(ServerLevel level, DimData d, BlockPos pos,
                                               BlockState state, Fluid fluid, BlockPos below) {
        final int flags = 3;

        // If the registry already reports a possible interaction at the lower block, tracking
        // stops and the source is left unchanged.
        if (FluidInteractionRegistry.canInteract(level, below)) {
            clearFalling(d, pos);
            scheduleStackAbove(level, d, pos, fluid);
            return;
        }

        if (fluid instanceof FlowingFluid flowing) {
            // The source is temporarily replaced by a level-1 falling flow, so the registry can
            // test whether that flowing form would interact at either position.
            BlockState flowingState = flowing.getFlowing(1, true).createLegacyBlock();
            level.setBlock(pos, flowingState, flags);

            // When an interaction is found here or in the next check, the flowing state is left in
            // place instead of being restored.
            if (FluidInteractionRegistry.canInteract(level, pos)) {
                clearFalling(d, pos);
                scheduleStackAbove(level, d, pos, fluid);
                return;
            }
            if (FluidInteractionRegistry.canInteract(level, below)) {
                clearFalling(d, pos);
                scheduleStackAbove(level, d, pos, fluid);
                return;
            }

            // With no interaction, the original state is put back, so the source stays where it
            // is.
            level.setBlock(pos, state, flags);
        }

        // This is reached for fluids that do not flow and after the restore above. In both cases
        // the source stops falling.
        clearFalling(d, pos);
    }

    // =========================================================================
    // Per-tick falling
    // =========================================================================

    private static void stepFall(ServerLevel level, DimData d, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        FluidState fluidState = state.getFluidState();

        // The block changed after it was scheduled and no longer holds a source, so tracking
        // stops.
        if (fluidState.isEmpty() || !fluidState.isSource()) {
            clearFalling(d, pos);
            return;
        }

        Fluid fluid = fluidState.getType();

        // Only liquid blocks and blocks with a WATERLOGGED property pass. Any other block that
        // reports a source fluid stops being tracked.
        if (!(state.getBlock() instanceof LiquidBlock)
                && !state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            clearFalling(d, pos);
            return;
        }

        BlockPos below = pos.below();
        // The floor is unknown, so the same position is retried after 20 ticks without moving
        // anything.
        if (!isChunkLoaded(level, below)) {
            scheduleForced(level, d, pos, UNLOADED_RETRY_DELAY);
            return;
        }

        BlockState belowState = level.getBlockState(below);

        // --- Same fluid source below → removal logic ---
        if (handleSameSourceBelow(level, d, pos, fluid)) return;

        // --- Cross-fluid below → interaction logic ---
        if (isOtherFluid(belowState, fluid)) {
            resolveCrossFluidFall(level, d, pos, state, fluid, below);
            return;
        }

        // --- Blocked → stop and settle ---
        if (!canFallThrough(level, below, belowState, fluid)) {
            clearFalling(d, pos);
            return;
        }

        // --- Normal fall: move fluid one block down ---
        long belowLong = below.asLong();
        // The destination is marked falling before the two setBlock calls, so isFalling already
        // reports it while their block updates run.
        d.falling.add(belowLong);

        final int flags = 3;
        // The fluid is placed below before the old position is cleared. Flags 3 combine neighbour
        // updates with sending the change to clients. state was read before clearing, so
        // placeFluidAt can still copy it.
        placeFluidAt(level, below, belowState, fluid, state, flags);
        clearFluidAt(level, pos, state, flags);

        // The old position is fully untracked, and then same-type sources stacked above it are
        // woken so they can follow down.
        clearFalling(d, pos);
        scheduleStackAbove(level, d, pos, fluid);

        // --- Re-ground check at new position ---
        BlockPos newBelow = below.below();
        // The block under the new position is checked right away, so a continuing fall keeps its
        // tracking without waiting for an event.
        if (!isChunkLoaded(level, newBelow)) {
            scheduleForced(level, d, below, Config.getFallSpeed(fluid));
            return;
        }

        BlockState newBelowState = level.getBlockState(newBelow);

        if (canFallThrough(level, newBelow, newBelowState, fluid)) {
            // Can still fall → schedule next step
            scheduleForced(level, d, below, Config.getFallSpeed(fluid));
        } else if (Config.getRemoveOnSameSource(fluid) && isSameTypeSource(newBelowState, fluid)) {
            // Supported by same-fluid source → mark for removal
            d.pendingRemove.add(belowLong);
            // Marking pendingRemove here means the next step at the new position removes the fluid
            // at once in handleSameSourceBelow, instead of first spending an extra delay on
            // marking.
            scheduleForced(level, d, below, Config.getFallSpeed(fluid));
        } else {
            // Grounded → stop tracking
            d.falling.remove(belowLong);
            d.pendingRemove.remove(belowLong);
        }
    }
}
