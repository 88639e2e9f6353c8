/*
 * Base for the mod's game tests. A static initializer loads the mod once as the client does and
 * keeps what it printed to stderr in LOAD_LOG, and each test gets a new server and its overworld
 * level. Helpers write blocks, run server ticks and read states back, and setConfig edits the
 * config file and reloads it. After each test the server is stopped, the config file is deleted
 * and the config is reloaded.
 */
package com.bratedex.ffwaterfalls;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The mod loaded once, on the client, as the game loads it; a new server (fresh levels) for each test. */
abstract class GameTest {
    static ModContainer MOD;
    static final String LOAD_LOG;

    static {
        try {
            // MOD is assigned inside the lambda so that whatever the load prints to stderr ends up
            // in LOAD_LOG; the first container returned is taken as this mod.
            LOAD_LOG = stderrOf(() -> MOD = ModLoader.load(Dist.CLIENT, Files.createTempDirectory("ffwaterfalls")).get(0));
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failed load is wrapped,
            // and every subclass test then fails to start.
            throw new ExceptionInInitializerError(e);
        }
    }

    MinecraftServer server;
    ServerLevel level;

    @BeforeEach
    void startServer() {
        server = new MinecraftServer();
        level = server.getLevel(Level.OVERWORLD);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
        Files.delete(config().getFullPath());
        config().reload();
    }

    interface Action {
        void run() throws Exception;
    }

    static String stderrOf(Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The autoflushing stream writes into the buffer. The finally block restores the old
        // stream even when the action throws, and in that case nothing is returned.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    static ModConfig config() {
        return MOD.getConfigs().get(0);
    }

    /** Changes a setting the way a server owner does: edit the file, then reload. */
    static void setConfig(String path, Object value) {
        try (CommentedFileConfig file = CommentedFileConfig.builder(config().getFullPath(), TomlFormat.instance()).sync().build()) {
            file.load();
            file.set(path, value);
            file.save();
        }
        // The reload runs after the try block has saved and closed the file, so it reads the new
        // value.
        config().reload();
    }

    static BlockPos pos(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    /** World generation: sets a block without events or liquid ticks. */
    void generate(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 2);
    }

    BlockState at(BlockPos pos) {
        return level.getBlockState(pos);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    boolean isWaterSource(BlockPos pos) {
        return at(pos).getFluidState().isSource() && at(pos).getFluidState().getType() == Fluids.WATER;
    }

    /** A source on a ledge at y=20 over a floor at y=4; returns the lowest y its stream reaches. */
    int pourFromLedge(int x, Block liquid) {
        generate(pos(x, 19, 0), Blocks.STONE);
        for (int dx = -4; dx <= 4; dx++) {
            for (int z = -4; z <= 4; z++) {
                generate(pos(x + dx, 4, z), Blocks.STONE);
            }
        }
        level.placeBlock(pos(x, 20, 0), liquid.defaultBlockState());
        tick(liquid == Blocks.LAVA ? 600 : 300);
        // Starts at the ledge height, so 20 means no liquid was found below it. Each column scans
        // only below the lowest y found so far. The floor at y=4 is skipped, so a result of 5
        // means the stream reached the floor.
        int lowest = 20;
        for (int dx = -4; dx <= 4; dx++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = 5; y < lowest; y++) {
                    if (!at(pos(x + dx, y, z)).getFluidState().isEmpty()) lowest = y;
                }
            }
        }
        return lowest;
    }
}
