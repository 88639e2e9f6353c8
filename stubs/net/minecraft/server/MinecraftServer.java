// Stand-in for Minecraft's server: an overworld and a nether, ticked together; starting and stopping post their events.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer() {
        // Only the overworld and the nether exist here; the game also creates the End.
        levels.put(Level.OVERWORLD, new ServerLevel(Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(Level.NETHER));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public void tick() { levels.values().forEach(Level::tick); }

    public void stop() {
        levels.values().forEach(level -> NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level)));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
