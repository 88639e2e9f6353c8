// Stand-in for NeoForge's ConfigurationScreen: no renderer, it lists the mod's config entries and their values.
package net.neoforged.neoforge.client.gui;

import java.util.stream.Collectors;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;

    public ConfigurationScreen(ModContainer container, Screen parent) { this.container = container; }

    @Override
    public String toString() {
        return container.getConfigs().stream().flatMap(config -> config.getSpec().getValues().stream())
                .map(value -> String.join(".", value.getPath()) + " = " + value.get())
                .collect(Collectors.joining("\n"));
    }
}
