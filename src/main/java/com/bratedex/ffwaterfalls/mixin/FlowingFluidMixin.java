package com.bratedex.ffwaterfalls.mixin;

import com.bratedex.ffwaterfalls.Config;
import com.bratedex.ffwaterfalls.FluidFallHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches vanilla's {@link FlowingFluid} to restrict vertical (downward) fluid flow.
 *
 * Besides cancelling spread at positions where fluid is currently falling,
 * three injection points work together:
 *
 * 1. canSpreadTo (HEAD): Blocks downward spread whose cumulative drop exceeds the allowed
 *    range, preventing the flow from ever reaching the ground if it falls too far.
 *
 * 2. getNewLiquid (RETURN): Reduces the computed fluid amount when it exceeds what the
 *    supplying column still allows at that height.
 *
 * 3. spreadTo (HEAD): Safety net that caps the amount being placed into the destination,
 *    or cancels the placement when no budget is left.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    @Shadow
    protected abstract int getDropOff(LevelReader pLevel);

    @Shadow
    public abstract FluidState getSource(boolean pFalling);

    @Shadow
    public abstract FluidState getFlowing(int pLevel, boolean pFalling);

    @Shadow
    protected abstract void spread(Level pLevel, BlockPos pPos, FluidState pFluidState);

    @Shadow
    protected abstract void spreadTo(LevelAccessor pLevel, BlockPos pPos, BlockState pState, Direction pDirection, FluidState pFluidState);

    @Inject(method = "spread", at = @At("HEAD"), cancellable = true)
    private void ffwaterfalls$onSpread(Level pLevel, BlockPos pPos, FluidState pFluidState, CallbackInfo ci) {
        if (pLevel.isClientSide()) return;
        
        // Prevent standard fluid spreading ONLY if actively falling and the spread mixin ISN'T disabled
        if (!Config.DISABLE_FLUID_SPREAD_MIXIN.get() && FluidFallHandler.isFalling(pLevel, pPos)) {
            ci.cancel();
        }
    }

    /**
     * Stops spreading into a position where fluid is currently falling, and stops
     * downward spread once the supplying column's budget is used up.
     */
    @Inject(method = "canSpreadTo", at = @At("HEAD"), cancellable = true)
    private void ffwaterfalls$limitVerticalFall(
        BlockGetter pLevel, BlockPos pFromPos, BlockState pFromBlockState,
        Direction pDirection, BlockPos pToPos, BlockState pToBlockState,
        FluidState pToFluidState, Fluid pFluid,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Non-Level getters get no client check and are still handled.
        if (pLevel instanceof Level lvl && lvl.isClientSide()) return;

        if (!Config.DISABLE_FLUID_SPREAD_MIXIN.get()) {
            // Block spreading into a position where fluid is currently falling
            if (pLevel instanceof Level realLevel && FluidFallHandler.isFalling(realLevel, pToPos)) {
                cir.setReturnValue(false);
                return;
            }
        }

        if (pDirection != Direction.DOWN) return;
        if (!Config.ENABLE_LIMIT_VERTICAL_FALL.get()) return;

        FluidState fromFs = pFromBlockState.getFluidState();
        if (fromFs.isEmpty()) return;
        // A different fluid at the destination is left to vanilla.
        if (!pToFluidState.isEmpty() && !pToFluidState.getType().isSame(fromFs.getType())) return;

        int[] col = inspectSupplyColumn(pLevel, pFromPos, fromFs);
        // Budget the destination would have used, counted from the column top.
        int destUsed = usedBudget(col, pToPos.getY());
        // The optional extra block lets a flow drop one block past its budget.
        int maxDepth = col[2] + (Config.ALWAYS_FALL_AT_LEAST_ONE_BLOCK.get() ? 1 : 0);

        if (destUsed > maxDepth) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getNewLiquid", at = @At("RETURN"), cancellable = true)
    private void ffwaterfalls$capNewLiquid(
        Level pLevel, BlockPos pPos, BlockState pBlockState,
        CallbackInfoReturnable<FluidState> cir
    ) {
        if (pLevel.isClientSide()) return;
        if (!Config.ENABLE_LIMIT_VERTICAL_FALL.get()) return;

        FluidState computed = cir.getReturnValue();
        // Sources and empty results are never capped.
        if (computed == null || computed.isEmpty() || computed.isSource()) return;

        int[] col = inspectSupplyColumn(pLevel, pPos, computed);
        int expected = expectedAmountFromColumn(pPos.getY(), col);
        // Never lowers an amount below max(1, dropOff), so a running-out flow still keeps a
        // minimal level.
        int terminal = Math.max(1, col[1]);
        if (expected < terminal) {
            expected = terminal;
        }

        if (computed.getAmount() > expected) {
            // Keeps the falling flag of the computed state, so only the amount changes.
            cir.setReturnValue(getFlowing(expected, isFallingState(computed)));
        }
    }

    /**
     * Runs before vanilla places anything, so a cancel here leaves the destination untouched; a
     * capped re-placement goes through this same injector again.
     */
    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void ffwaterfalls$capAmountAfterFall(
        LevelAccessor pLevel, BlockPos pDestPos, BlockState pDestState,
        Direction pDirection, FluidState pFluidState,
        CallbackInfo ci
    ) {
        if (pLevel.isClientSide()) return;

        if (!Config.DISABLE_FLUID_SPREAD_MIXIN.get()) {
            // Also block filling a position where fluid is currently falling
            if (pLevel instanceof Level realLevel && FluidFallHandler.isFalling(realLevel, pDestPos)) {
                ci.cancel();
                return;
            }
        }

        if (!Config.ENABLE_LIMIT_VERTICAL_FALL.get()) return;
        if (pFluidState.isEmpty() || pFluidState.isSource()) return;

        // The block that is spreading sits opposite the spread direction from the destination.
        BlockPos fromPos = pDestPos.relative(pDirection.getOpposite());
        FluidState fromFs = pLevel.getFluidState(fromPos);
        // If that block holds no matching fluid, the column is measured from the destination
        // instead.
        if (fromFs.isEmpty() || !fromFs.getType().isSame(pFluidState.getType())) {
            // Fall back to the incoming state at the destination
            fromFs = pFluidState;
            fromPos = pDestPos;
        }

        int[] col = inspectSupplyColumn(pLevel, fromPos, fromFs);
        int used = usedBudget(col, fromPos.getY());
        int remaining = col[2] - used;
        int extra = Config.ALWAYS_FALL_AT_LEAST_ONE_BLOCK.get() ? 1 : 0;
        int maxOutgoing;

        if (pDirection == Direction.DOWN) {
            int destUsed = usedBudget(col, pDestPos.getY());
            int destRemaining = col[2] + extra - destUsed;
            if (destRemaining <= 0) {
                maxOutgoing = 0;
            } else if (destUsed > col[2]) {
                maxOutgoing = 1;
            } else {
                // Mirrors expectedAmountFromColumn. With dropOff 1 and destRemaining 2 the cap is
                // 3, never above sourceMax.
                maxOutgoing = Math.min(col[0], destRemaining * col[1] + 1);
            }
        } else {
            if (remaining <= 0) {
                maxOutgoing = 0;
            } else {
                maxOutgoing = remaining * col[1];
                if (maxOutgoing < 1) {
                    maxOutgoing = 0;
                }
                // Sideways output stays at least one dropOff below a source. With sourceMax 8 and
                // dropOff 1 it is at most 7.
                if (maxOutgoing > col[0] - col[1]) {
                    maxOutgoing = Math.max(0, col[0] - col[1]);
                }
            }
        }

        if (maxOutgoing < 1) {
            ci.cancel();
            return;
        }

        // The re-entered call computes the same cap from unchanged world state, and the capped
        // amount equals that cap, so it does not come back here a third time.
        if (pFluidState.getAmount() > maxOutgoing) {
            ci.cancel();
            FluidState capped = getFlowing(maxOutgoing, pDirection == Direction.DOWN);
            // getFlowing marks the capped state as falling only when it moves down.
            spreadTo(pLevel, pDestPos, pDestState, pDirection, capped);
        }
    }

    private static boolean isFallingState(FluidState state) {
        return state.hasProperty(BlockStateProperties.FALLING)
            && state.getValue(BlockStateProperties.FALLING);
    }

    /**
     * How much vanilla budget is already consumed relative to the top of the
     * contiguous same-fluid column (not the observation position).
     */
    private static int usedBudget(int[] col, int y) {
        // Steps already walked from a source before the column top, plus the drop below that top.
        // With sourceMax 8, dropOff 1, topAmount 6, topY 70 and y 66 this gives 2 + 4 = 6.
        int traveled = Math.max(0, col[0] - col[4]) / Math.max(1, col[1]);
        int fall = Math.max(0, col[3] - y);
        return traveled + fall;
    }

    private static int expectedAmountFromColumn(int y, int[] col) {
        int used = usedBudget(col, y);
        int remaining = col[2] - used;
        // A spent budget yields 0, and the caller raises it to its minimum.
        if (remaining <= 0) return 0;
        if (used <= 0) return col[0];
        // With vanillaReach 7 and used 6 the remaining 1 gives 1 * 1 + 1 = 2.
        return Math.min(col[0], remaining * col[1] + 1);
    }

    /**
     * The block we inspect may be the destination rather than the column top.
     * Follow upward, also from horizontal same-fluid neighbors, and pick the
     * supply column with the highest top, then the highest fluid level there.
     */
    private int[] inspectSupplyColumn(BlockGetter level, BlockPos fromPos, FluidState hint) {
        int[] best = inspectColumn(level, fromPos, hint);
        Fluid fluid = hint.getType();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = fromPos.relative(dir);
            // Unloaded chunks are skipped rather than read; the shift by 4 turns a block
            // coordinate into a chunk coordinate.
            if (level instanceof Level realLevel
                    && !realLevel.hasChunk(neighbor.getX() >> 4, neighbor.getZ() >> 4)) {
                continue;
            }
            FluidState nfs = level.getFluidState(neighbor);
            if (nfs.isEmpty() || !nfs.getType().isSame(fluid)) continue;
            int[] other = inspectColumn(level, neighbor, nfs);
            if (isBetterSupply(other, best)) {
                best = other;
            }
        }
        return best;
    }

    private static boolean isBetterSupply(int[] candidate, int[] current) {
        // A higher column top wins, and on a tie the fuller top wins as the closer supply.
        if (candidate[3] > current[3]) return true;
        if (candidate[3] < current[3]) return false;
        return candidate[4] > current[4];
    }

    private int[] inspectColumn(BlockGetter level, BlockPos fromPos, FluidState fromFs) {
        int sourceMax = getSource(false).getAmount();
        // Keeps the budget maths meaningful if the source reports no amount.
        if (sourceMax <= 0) {
            sourceMax = 8;
        }
        int dropOff = 1;
        if (level instanceof LevelReader reader) {
            // At least 1, so the divisions by dropOff below never divide by zero.
            dropOff = Math.max(1, getDropOff(reader));
        }
        // Number of blocks vanilla flow can travel from a source before it runs out.
        int vanillaReach = Math.max(1, (sourceMax - 1) / dropOff);

        BlockPos.MutableBlockPos cursor = fromPos.mutable();
        int topY = fromPos.getY();
        int topAmount = fromFs.getAmount();
        Fluid fromFluid = fromFs.getType();
        // Bounds the upward walk. For a reach of 7 it allows 16 steps.
        int maxWalk = Math.max(vanillaReach + 8, 16);
        // Walk from the observed block up while vertical same-fluid continues.
        for (int i = 0; i < maxWalk; i++) {
            cursor.move(Direction.UP);
            if (level instanceof Level realLevel
                    && !realLevel.hasChunk(cursor.getX() >> 4, cursor.getZ() >> 4)) {
                break;
            }
            FluidState above = level.getFluidState(cursor);
            if (above.isEmpty() || !above.getType().isSame(fromFluid)) {
                break;
            }
            topY = cursor.getY();
            topAmount = above.getAmount();
        }

        // { sourceMax, dropOff, vanillaReach, topY, topAmount }
        return new int[]{sourceMax, dropOff, vanillaReach, topY, topAmount};
    }
}
