// Stand-in for FML's ModContainer: a loaded mod's id, bus, configs and extension points.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Concrete in this stub, built from an id, a bus and a config folder, unlike NeoForge, where
 * ModContainer is abstract.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Path configDir;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus, Path configDir) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.configDir = configDir;
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
    public List<ModConfig> getConfigs() { return configs; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this, configDir));
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensions.put(point, extension); }

    public <T> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable(point.cast(extensions.get(point))); }
}
