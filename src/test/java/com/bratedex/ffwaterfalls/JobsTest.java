/*
 * Runs each job end to end on a GameTest server: load logging, the config file and screen, how
 * sources fall, wake, pass fences, merge and meet lava, spread suppression, stream reach, and
 * config parsing. A setting changed through setConfig lasts until the test ends, so later steps in
 * a test run under every earlier change.
 */
package com.bratedex.ffwaterfalls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.bratedex.ffutilities.api.config.ConfigLists;
import com.bratedex.ffutilities.api.config.ConfigValidators;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** One test for each job of shared/JOBS.md. */
class JobsTest extends GameTest {

    @Test
    void job1_modStartConstructsBothModClassesAndLogs() throws Exception {
        assertTrue(LOAD_LOG.contains("FFWaterFalls common setup complete"), LOAD_LOG);
        assertTrue(LOAD_LOG.contains("FFWaterFalls client setup"), LOAD_LOG);
        // The server-start message comes from constructing a server, so the per-test server is
        // stopped and a new one is built under stderrOf. Assigning the new one to server lets
        // stopServer stop it.
        server.stop();
        assertTrue(stderrOf(() -> server = new MinecraftServer()).contains("FFWaterFalls server starting"));
    }

    @Test
    void job2_configFileIsWrittenWithDefaultsAndReadAfterAReload() throws Exception {
        String file = Files.readString(config().getFullPath());
        assertTrue(file.contains("#Maximum number of fall steps processed per dimension per game tick."), file);
        assertTrue(file.contains("maxFallStepsPerTick = 512"), file);

        // 41 is outside the accepted range, and the assertions expect the default of 6 to be read
        // instead. Of the speed list only lava=3 is kept: water=0 is out of range and nonsense has
        // no key, so water falls back to 6.
        setConfig("liquidProperties.defaultFallSpeed", 41);
        setConfig("liquidProperties.customFluidSpeeds", List.of("minecraft:lava=3", "minecraft:water=0", "nonsense"));
        assertEquals(6, Config.DEFAULT_FALL_SPEED.get());
        assertEquals(List.of("minecraft:lava=3"), Config.CUSTOM_FLUID_SPEEDS.get());
        assertEquals(3, Config.getFallSpeed(Fluids.LAVA));
        assertEquals(6, Config.getFallSpeed(Fluids.WATER));
    }

    @Test
    void job3_configScreenFactoryOpensTheConfigurationScreen() {
        IConfigScreenFactory factory = MOD.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(MOD, null));
    }

    @Test
    void job4_sourceAndItsStackFallOneBlockEveryIntervalUntilLanded() {
        generate(pos(0, 0, 0), Blocks.STONE);
        generate(pos(0, 4, 0), Blocks.STONE);
        generate(pos(0, 5, 0), Blocks.WATER);
        generate(pos(0, 6, 0), Blocks.WATER);
        // Breaking the stone at y=4 lets the two stacked sources fall. At one step per 6 ticks the
        // lower source is still at y=5 after 5 ticks and at y=4 after the 6th. After 60 more ticks
        // both rest on the stone at y=0, at y=1 and y=2.
        level.breakBlock(pos(0, 4, 0));
        tick(5);
        assertTrue(isWaterSource(pos(0, 5, 0)));
        tick(1);
        assertTrue(isWaterSource(pos(0, 4, 0)));
        assertTrue(at(pos(0, 5, 0)).isAir());
        tick(60);
        assertTrue(isWaterSource(pos(0, 1, 0)) && isWaterSource(pos(0, 2, 0)));
        assertTrue(at(pos(0, 3, 0)).isAir());
    }

    @Test
    void job5_eachWakeStartsItsSourceOthersStayAndUnloadsForgetThem() {
        // Sources at x=-4, 2, 6 and 8 are each woken a different way: placeBlock, a neighbour
        // change when the stone below becomes grass with flag 3, a posted FluidPlaceBlockEvent,
        // and trySchedule. The source at x=0 has no trigger and must still be at y=10.
        generate(pos(0, 10, 0), Blocks.WATER);
        generate(pos(2, 10, 0), Blocks.WATER);
        generate(pos(2, 9, 0), Blocks.STONE);
        level.setBlock(pos(2, 9, 0), Blocks.SHORT_GRASS.defaultBlockState(), 3);
        level.placeBlock(pos(-4, 10, 0), Blocks.WATER.defaultBlockState());
        generate(pos(6, 10, 0), Blocks.WATER);
        NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, pos(6, 11, 0), pos(6, 10, 0), Blocks.STONE.defaultBlockState()));
        generate(pos(8, 10, 0), Blocks.WATER);
        FluidFallHandler.trySchedule(level, pos(8, 10, 0));
        tick(6);
        for (int x : new int[]{-4, 2, 6, 8}) {
            assertTrue(isWaterSource(pos(x, 9, 0)), "x=" + x);
        }
        tick(12);
        assertTrue(isWaterSource(pos(0, 10, 0)));

        // Chunk (0,0) spans x 0..15, so the source at x=8 is forgotten. The source at x=-4 lies in
        // chunk -1 and is still falling, at y=7 after 18 ticks, until the server stops.
        level.unloadChunk(new ChunkPos(0, 0));
        assertFalse(FluidFallHandler.isFalling(level, pos(8, 7, 0)));
        assertTrue(FluidFallHandler.isFalling(level, pos(-4, 7, 0)));
        server.stop();
        assertFalse(FluidFallHandler.isFalling(level, pos(-4, 7, 0)));
    }

    @Test
    void job6_waterFallsThroughAFenceWaterloggingItButLavaRestsOnIt() {
        for (int x = 0; x <= 2; x += 2) {
            generate(pos(x, 0, 0), Blocks.STONE);
            generate(pos(x, 3, 0), Blocks.OAK_FENCE);
        }
        level.placeBlock(pos(0, 5, 0), Blocks.WATER.defaultBlockState());
        level.placeBlock(pos(2, 5, 0), Blocks.LAVA.defaultBlockState());
        // After 12 ticks the water from y=5 is inside the fence at y=3. It then moves on to y=1
        // and leaves the fence dry, while the lava rests at y=4.
        tick(12);
        assertTrue(at(pos(0, 3, 0)).getValue(BlockStateProperties.WATERLOGGED));
        tick(60);
        assertTrue(isWaterSource(pos(0, 1, 0)));
        assertFalse(at(pos(0, 3, 0)).getValue(BlockStateProperties.WATERLOGGED));
        assertTrue(at(pos(2, 4, 0)).getFluidState().isSource());
        assertFalse(at(pos(2, 3, 0)).getValue(BlockStateProperties.WATERLOGGED));
    }

    @Test
    void job7_sourceLandingOnTheSameSourceIsRemovedAndItsStackFollows() {
        setConfig("liquidProperties.customFluidRemoveOnSameSource", List.of("minecraft:water=true"));
        generate(pos(0, 0, 0), Blocks.STONE);
        generate(pos(0, 1, 0), Blocks.WATER);
        level.placeBlock(pos(0, 4, 0), Blocks.WATER.defaultBlockState());
        level.placeBlock(pos(0, 5, 0), Blocks.WATER.defaultBlockState());
        // Water is removed on landing on water, so the pair placed at y=4 and y=5 is at y=2 after
        // 12 ticks. Both then vanish into the source at y=1, which stays.
        tick(12);
        assertTrue(isWaterSource(pos(0, 2, 0)));
        tick(60);
        assertTrue(isWaterSource(pos(0, 1, 0)));
        for (int y = 2; y <= 5; y++) {
            assertTrue(at(pos(0, y, 0)).isAir(), "y=" + y);
        }
    }

    @Test
    void job8_waterFallingOntoLavaMakesObsidianOrCobblestoneAndStops() {
        level.placeBlock(pos(0, 5, 0), Blocks.WATER.defaultBlockState());
        level.placeBlock(pos(2, 5, 0), Blocks.WATER.defaultBlockState());
        tick(6);
        // The lava appears after the water's first step to y=4, so its next step meets a lava
        // source at x=0 and flowing lava of amount 4 at x=2.
        generate(pos(0, 3, 0), Blocks.LAVA);
        level.setBlock(pos(2, 3, 0), Fluids.FLOWING_LAVA.getFlowing(4, false).createLegacyBlock(), 2);
        tick(6);
        assertEquals(Blocks.OBSIDIAN, at(pos(0, 3, 0)).getBlock());
        assertEquals(Blocks.COBBLESTONE, at(pos(2, 3, 0)).getBlock());
        assertTrue(isWaterSource(pos(0, 4, 0)) && isWaterSource(pos(2, 4, 0)));
        assertFalse(FluidFallHandler.isFalling(level, pos(0, 4, 0)));
    }

    @Test
    void job9_fallingSourceDoesNotSpreadUnlessTheMixinIsDisabled() {
        level.placeBlock(pos(0, 10, 0), Blocks.WATER.defaultBlockState());
        // 5 ticks is under one fall interval, so the source has not moved. y=9 stays dry only
        // because the scheduled source does not spread; with the mixin off, flowing water appears
        // there.
        tick(5);
        assertTrue(at(pos(0, 9, 0)).isAir());
        setConfig("compatibility.disableFluidSpreadMixin", true);
        level.placeBlock(pos(4, 10, 0), Blocks.WATER.defaultBlockState());
        tick(5);
        assertFalse(at(pos(4, 9, 0)).getFluidState().isEmpty());
    }

    @Test
    void job10_streamPoursAtMostTheFluidsReachPlusOneOrToTheGroundWithoutTheLimit() {
        // The pours are 16 blocks apart, so their 9x9 floors and scans never overlap. With the
        // limit on, the stream drops at most 7 blocks, and the extra block adds exactly one. With
        // the limit off, it reaches y=5, just above the floor.
        int withExtraBlock = pourFromLedge(-16, Blocks.WATER);
        setConfig("verticalFallLimit.alwaysFallAtLeastOneBlock", false);
        int reachOnly = pourFromLedge(0, Blocks.WATER);
        setConfig("verticalFallLimit.enableLimitVerticalFall", false);
        assertEquals(5, pourFromLedge(16, Blocks.WATER));
        assertTrue(reachOnly >= 20 - 7, "reached y=" + reachOnly);
        assertEquals(reachOnly - 1, withExtraBlock);
    }

    @Test
    void job11_configHelpersAcceptAndRefuseAsConfigCallsThem() {
        // Each bad value fails both validators: 0 and 41 lie outside 1..40, "=6" has an empty key,
        // "yes" is neither an int nor a boolean, "" has no '=', and 6 is not a String.
        for (Object bad : new Object[]{"minecraft:water=0", "minecraft:water=41", "=6", "minecraft:water=yes", "", 6}) {
            assertFalse(ConfigValidators.keyedIntInRange(bad, 1, 40) || ConfigValidators.keyedBoolean(bad), String.valueOf(bad));
        }
        assertTrue(ConfigValidators.keyedIntInRange("minecraft:water=6", 1, 40));
        assertTrue(ConfigValidators.keyedBoolean("minecraft:lava=true"));
        // The expected map drops "bad" and "x=maybe" and accepts the spaces around '=' in the lava
        // entry.
        assertEquals(Map.of("minecraft:water", true, "minecraft:lava", false),
                ConfigLists.stringBooleans(List.of("minecraft:water=true", "bad", "x=maybe", "minecraft:lava = false"), '='));
    }
}
