// Stand-in for NeoForge's BlockEvent and the block events the game posts.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** A player is about to break the block. */
    public static class BreakEvent extends BlockEvent {
        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    /** A player has placed a block. */
    public static class EntityPlaceEvent extends BlockEvent {
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placed) { super(level, pos, placed); }

        public BlockState getPlacedBlock() { return getState(); }
    }

    /** A block was set with the neighbour flag. */
    public static class NeighborNotifyEvent extends BlockEvent {
        public NeighborNotifyEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    /** A liquid interaction is about to place a block at pos. */
    public static class FluidPlaceBlockEvent extends BlockEvent {
        private final BlockPos liquidPos;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) {
            super(level, pos, state);
            this.liquidPos = liquidPos;
        }

        public BlockPos getLiquidPos() { return liquidPos; }
    }
}
