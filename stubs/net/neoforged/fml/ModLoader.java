// Stand-in for FML's mod loading: finds each mod's @Mod and @EventBusSubscriber classes by their annotations,
// as FML's scan does, constructs and registers them for the running side, loads the configs and posts setup.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** Loads every mod whose META-INF/neoforge.mods.toml is on the class path; configs go to gameDir/config. */
    public static List<ModContainer> load(Dist dist, Path gameDir) throws Exception {
        List<ModContainer> containers = new ArrayList<>();
        Path configDir = Files.createDirectories(gameDir.resolve("config"));
        for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            List<Config> mods = TomlFormat.instance().createParser().parse(toml).get("mods");
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            // Only the first entry of the file's mods list becomes a container; FML loads every
            // mod a file lists.
            ModContainer container = new ModContainer(mods.get(0).get("modId"), modBus, configDir);
            List<ClassNode> classes = scan(Path.of(toml.toURI()).getParent().getParent());
            for (ClassNode node : classes) {
                if (forSide(node, MOD, "dist", dist)) {
                    Constructor<?> constructor = Class.forName(node.name.replace('/', '.')).getDeclaredConstructors()[0];
                    constructor.newInstance(Stream.of(constructor.getParameterTypes())
                            .map(type -> type == IEventBus.class ? modBus : type == ModContainer.class ? container : dist).toArray());
                }
            }
            for (ClassNode node : classes) {
                if (forSide(node, SUBSCRIBER, "value", dist)) {
                    Class<?> subscriber = Class.forName(node.name.replace('/', '.'));
                    boolean modEvents = Stream.of(subscriber.getDeclaredMethods()).anyMatch(m -> m.isAnnotationPresent(SubscribeEvent.class)
                            && IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]));
                    (modEvents ? modBus : NeoForge.EVENT_BUS).register(subscriber);
                }
            }
            container.getConfigs().forEach(ModConfig::load);
            modBus.post(new FMLCommonSetupEvent());
            // Only these setup events are posted; FML also posts construction and registration
            // events and, on a dedicated server, FMLDedicatedServerSetupEvent, among others.
            if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
            containers.add(container);
        }
        return containers;
    }

    /** Reads the annotations of every class under the mod's root without loading any of them. */
    private static List<ClassNode> scan(Path root) throws IOException {
        List<ClassNode> nodes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /** True when the class carries the annotation and its Dist list (all sides when absent) holds this side. */
    private static boolean forSide(ClassNode node, String annotation, String key, Dist dist) {
        for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
            if (!a.desc.equals(annotation)) continue;
            List<Object> values = a.values == null ? List.of() : a.values;
            int at = values.indexOf(key);
            return at < 0 || ((List<?>) values.get(at + 1)).stream().anyMatch(v -> ((String[]) v)[1].equals(dist.name()));
        }
        return false;
    }
}
