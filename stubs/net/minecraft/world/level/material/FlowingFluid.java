// Stand-in for Minecraft's FlowingFluid: plain liquid flow rules (down first, else sideways less the drop-off).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean lava;

    public FlowingFluid(String name, boolean lava) {
        super(name);
        this.lava = lava;
    }

    public Fluid getSource() { return lava ? Fluids.LAVA : Fluids.WATER; }
    public Fluid getFlowing() { return lava ? Fluids.FLOWING_LAVA : Fluids.FLOWING_WATER; }
    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }

    @Override
    public boolean isSame(Fluid other) { return other instanceof FlowingFluid f && f.lava == lava; }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return new BlockState(lava ? Blocks.LAVA : Blocks.WATER, state, false);
    }

    private static boolean nether(LevelReader level) {
        return level instanceof Level l && l.dimension() == Level.NETHER;
    }

    protected int getDropOff(LevelReader level) { return lava && !nether(level) ? 2 : 1; }

    public int getTickDelay(LevelReader level) { return lava ? (nether(level) ? 10 : 30) : 5; }

    public void tick(Level level, BlockPos pos, FluidState state) {
        if (!state.isSource()) {
            FluidState fed = getNewLiquid(level, pos, level.getBlockState(pos));
            if (fed.isEmpty()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            } else if (!fed.equals(state)) {
                level.setBlock(pos, fed.createLegacyBlock(), 3);
            }
            state = fed;
        }
        spread(level, pos, state);
    }

    protected void spread(Level level, BlockPos pos, FluidState state) {
        if (state.isEmpty()) return;
        BlockState from = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        FluidState down = getNewLiquid(level, below, belowState);
        // A liquid that can flow down never spreads sideways here; Minecraft's FlowingFluid still
        // spreads it sideways when three or more neighbouring sources surround it.
        if (canSpreadTo(level, pos, from, Direction.DOWN, below, belowState, belowState.getFluidState(), down.getType())) {
            spreadTo(level, below, belowState, Direction.DOWN, down);
            return;
        }
        int amount = state.getAmount() - getDropOff(level);
        if (amount < 1) return;
        // Every open side gets the flow here; Minecraft spreads only toward the sides with the
        // shortest path to a drop when one lies within reach.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos to = pos.relative(dir);
            BlockState toState = level.getBlockState(to);
            if (canSpreadTo(level, pos, from, dir, to, toState, toState.getFluidState(), getFlowing())) {
                spreadTo(level, to, toState, dir, getFlowing(amount, false));
            }
        }
    }

    protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction,
                                  BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
        return toFluid.isEmpty() && toState.canBeReplaced();
    }

    /** The same liquid above feeds a falling 8, else the strongest side neighbour less the drop-off. */
    protected FluidState getNewLiquid(Level level, BlockPos pos, BlockState state) {
        // No new source forms here; in Minecraft, water beside two or more horizontal sources,
        // over solid ground or a source, becomes a source itself.
        if (isSame(level.getFluidState(pos.above()).getType())) return getFlowing(8, true);
        int best = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            FluidState side = level.getFluidState(pos.relative(dir));
            if (isSame(side.getType())) best = Math.max(best, side.getAmount());
        }
        int amount = best - getDropOff(level);
        return amount > 0 ? getFlowing(amount, false) : Fluids.EMPTY.defaultFluidState();
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluidState) {
        level.setBlock(pos, fluidState.createLegacyBlock(), 3);
    }
}
