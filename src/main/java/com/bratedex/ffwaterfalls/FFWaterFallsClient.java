/*
 * Client-only entry point for the same mod id. It registers NeoForge's generated
 * ConfigurationScreen as the mod's config screen factory so the spec can be edited in game, and it
 * logs during client setup.
 */
package com.bratedex.ffwaterfalls;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = FFWaterFalls.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = FFWaterFalls.MODID, value = Dist.CLIENT)
public class FFWaterFallsClient {
    public FFWaterFallsClient(ModContainer container) {
        // ConfigurationScreen::new matches the factory's signature, so the screen is built from
        // the mod's registered configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        FFWaterFalls.LOGGER.info("FFWaterFalls client setup");
    }
}
