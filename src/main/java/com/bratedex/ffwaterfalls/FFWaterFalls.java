/*
 * Mod entry point that wires up event listeners and config registration. The constructor adds
 * common setup to the mod bus, registers this instance and FluidFallHandler on the game bus, and
 * registers Config.SPEC as a common config. Common setup fills the config caches and logs.
 */
package com.bratedex.ffwaterfalls;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

@Mod(FFWaterFalls.MODID)
public class FFWaterFalls {

    public static final String MODID = "ffwaterfalls";

    public static final Logger LOGGER = LogUtils.getLogger();

    public FFWaterFalls(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);

        // Registering the instance hooks its non-static handlers such as onServerStarting, while
        // registering the class hooks static handlers.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(FluidFallHandler.class);

        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // This fills the per-fluid maps here so they are ready before fluid ticks use them, even
        // if no load event has rebuilt them yet.
        Config.ensureCaches();
        LOGGER.info("FFWaterFalls common setup complete - liquid sources fall one block at a time at configurable speed");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("FFWaterFalls server starting");
    }
}
