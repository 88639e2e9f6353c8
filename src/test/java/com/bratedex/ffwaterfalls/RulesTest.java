/*
 * Checks the smaller rules under the jobs: per-fluid config lookups, which blocks a source falls
 * into, the per-tick step cap, rescanning loaded chunks, and a longer lava reach in the nether.
 */
package com.bratedex.ffwaterfalls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The rules and branches that the jobs rest on. */
class RulesTest extends GameTest {

    @Test
    void perFluidEntryBeatsDefaultAndFlowingFormsReadTheirSourceEntry() {
        setConfig("liquidProperties.defaultFallSpeed", 9);
        setConfig("liquidProperties.customFluidSpeeds", List.of("minecraft:lava=3"));
        setConfig("liquidProperties.defaultFallThroughWaterloggable", true);
        setConfig("liquidProperties.customFluidFallThroughWaterloggable", List.of("minecraft:water=false", "minecraft:lava=maybe"));
        // The lava entry also governs flowing lava, and water and EMPTY have no entry, so they get
        // the default of 9. The water=false entry reaches flowing water, and lava=maybe is
        // ignored, so lava keeps the default true.
        assertEquals(3, Config.getFallSpeed(Fluids.FLOWING_LAVA));
        assertEquals(9, Config.getFallSpeed(Fluids.WATER));
        assertEquals(9, Config.getFallSpeed(Fluids.EMPTY));
        assertFalse(Config.getFallThroughWaterloggable(Fluids.FLOWING_WATER));
        assertTrue(Config.getFallThroughWaterloggable(Fluids.LAVA));
    }

    @Test
    void sourceFallsIntoPlantsAndHangingFilmsButRestsOnAFenceWithFallThroughOff() {
        setConfig("liquidProperties.customFluidFallThroughWaterloggable", List.of("minecraft:water=false"));
        generate(pos(0, 9, 0), Blocks.SHORT_GRASS);
        generate(pos(2, 9, 0), Blocks.OAK_FENCE);
        level.setBlock(pos(4, 9, 0), Fluids.FLOWING_WATER.getFlowing(3, false).createLegacyBlock(), 2);
        for (int x = 0; x <= 4; x += 2) {
            level.placeBlock(pos(x, 10, 0), Blocks.WATER.defaultBlockState());
        }
        // After one 6-tick interval, the source over grass and the one over the amount-3 film have
        // each stepped down. The one over the fence stays at y=10 because fall-through is off for
        // water.
        tick(6);
        assertTrue(isWaterSource(pos(0, 9, 0)));
        assertTrue(isWaterSource(pos(2, 10, 0)));
        assertTrue(isWaterSource(pos(4, 9, 0)));

        setConfig("verticalFallLimit.alwaysFallAtLeastOneBlock", false);
        level.setBlock(pos(6, 9, 0), Fluids.FLOWING_WATER.getFlowing(3, false).createLegacyBlock(), 2);
        level.placeBlock(pos(6, 10, 0), Blocks.WATER.defaultBlockState());
        // With alwaysFallAtLeastOneBlock off, a source over the same kind of film no longer enters
        // it.
        tick(6);
        assertTrue(isWaterSource(pos(6, 10, 0)));
    }

    @Test
    void noMoreThanMaxFallStepsPerTickRunInOneTick() {
        setConfig("performance.maxFallStepsPerTick", 16);
        for (int x = 0; x < 20; x++) {
            level.placeBlock(pos(x, 10, 0), Blocks.WATER.defaultBlockState());
        }
        tick(6);
        // With a cap of 16 steps per tick, 16 of the 20 sources move on the due tick and the other
        // 4 on the next.
        assertEquals(16, sourcesAtY9());
        tick(1);
        assertEquals(20, sourcesAtY9());
    }

    int sourcesAtY9() {
        int count = 0;
        for (int x = 0; x < 20; x++) {
            if (isWaterSource(pos(x, 9, 0))) count++;
        }
        return count;
    }

    @Test
    void loadedChunkSourcesFallOnlyWithRescanChunkOnLoad() {
        generate(pos(40, 10, 0), Blocks.WATER);
        // Chunk (2,0) spans x 32..47, so it holds the x=40 source. Loading the chunk wakes that
        // source only once rescanChunkOnLoad is on.
        level.loadChunk(new ChunkPos(2, 0));
        tick(6);
        assertTrue(isWaterSource(pos(40, 10, 0)));
        level.unloadChunk(new ChunkPos(2, 0));
        setConfig("performance.rescanChunkOnLoad", true);
        level.loadChunk(new ChunkPos(2, 0));
        tick(6);
        assertTrue(isWaterSource(pos(40, 9, 0)));
    }

    @Test
    void lavaStreamReachesFurtherDownInTheNether() {
        int overworld = pourFromLedge(0, Blocks.LAVA);
        level = server.getLevel(Level.NETHER);
        int nether = pourFromLedge(0, Blocks.LAVA);
        // The check also requires the overworld lava stream to stop within 3 blocks below the
        // ledge.
        assertTrue(nether < overworld && overworld >= 20 - 3, overworld + " / " + nether);
    }
}
