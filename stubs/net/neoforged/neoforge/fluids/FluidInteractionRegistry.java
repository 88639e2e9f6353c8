// Stand-in for NeoForge's FluidInteractionRegistry: only lava meeting water.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class FluidInteractionRegistry {
    /** Lava with water above or beside it becomes obsidian (source) or cobblestone (flowing). */
    public static boolean canInteract(Level level, BlockPos pos) {
        FluidState lava = level.getFluidState(pos);
        if (!lava.getType().isSame(Fluids.LAVA)) return false;
        for (Direction dir : Direction.values()) {
            if (dir != Direction.DOWN && level.getFluidState(pos.relative(dir)).getType().isSame(Fluids.WATER)) {
                BlockState state = (lava.isSource() ? Blocks.OBSIDIAN : Blocks.COBBLESTONE).defaultBlockState();
                // Unlike NeoForge, which places whatever state the fired event returns, this stub
                // posts the event and then places its own state.
                NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, pos, pos, state));
                level.setBlock(pos, state, 3);
                return true;
            }
        }
        return false;
    }
}
