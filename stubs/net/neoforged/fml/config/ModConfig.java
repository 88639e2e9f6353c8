// Stand-in for FML's ModConfig: a registered config spec and its TOML file, read with NightConfig.
package net.neoforged.fml.config;

import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type { COMMON }

    private final ModConfigSpec spec;
    private final ModContainer container;
    private final Path file;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, Path configDir) {
        this.spec = spec;
        this.container = container;
        this.file = configDir.resolve(container.getModId() + "-" + type.name().toLowerCase() + ".toml");
    }

    public ModConfigSpec getSpec() { return spec; }
    public Path getFullPath() { return file; }

    public void load() { read(new ModConfigEvent.Loading(this)); }

    /** Reads the file again, as the game does when a server owner has changed it. */
    public void reload() { read(new ModConfigEvent.Reloading(this)); }

    private void read(Event event) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build()) {
            config.load();
            spec.correct(config);
            config.save();
        }
        container.getEventBus().post(event);
    }
}
