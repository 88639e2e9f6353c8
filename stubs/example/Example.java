// README's example: the game's part (not the mod's code). Loads FFWaterFalls on the client, opens its config
// screen, then a player breaks the block under a water source and the column is printed as it changes.
package example;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class Example {
    public static void main(String[] args) throws Exception {
        ModContainer mod = ModLoader.load(Dist.CLIENT, Path.of("target", "run")).get(0);
        System.out.println("Config screen of " + mod.getModId() + ":");
        System.out.println(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.getLevel(Level.OVERWORLD);
        level.setBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(new BlockPos(0, 5, 0), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(new BlockPos(0, 9, 0), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(new BlockPos(0, 10, 0), Blocks.WATER.defaultBlockState(), 2);

        System.out.println("Column y=10..0 (W water source, w flowing, | fence, F waterlogged fence, # stone, . air)");
        System.out.println("tick 0  " + column(level) + "  the player breaks the stone at y=9");
        level.breakBlock(new BlockPos(0, 9, 0));
        String shown = "";
        for (int i = 0; i < 80; i++) {
            String now = column(level);
            if (!now.equals(shown)) System.out.println("tick " + level.getGameTime() + "  " + (shown = now));
            server.tick();
        }
        server.stop();
    }

    private static String column(ServerLevel level) {
        StringBuilder column = new StringBuilder();
        for (int y = 10; y >= 0; y--) {
            BlockState state = level.getBlockState(new BlockPos(0, y, 0));
            boolean wet = !state.getFluidState().isEmpty();
            column.append(state.getBlock() == Blocks.OAK_FENCE ? (wet ? 'F' : '|')
                    : wet ? (state.getFluidState().isSource() ? 'W' : 'w') : state.isAir() ? '.' : '#');
        }
        return column.toString();
    }
}
