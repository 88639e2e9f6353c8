/*
 * Defines the mod's common config and turns its per-fluid lists into fast lookups by fluid. The
 * static block builds one spec in four sections: performance, liquid properties, vertical fall
 * limit and compatibility. The three per-fluid "id=value" lists are parsed into immutable maps
 * whenever the load or reload event for this spec fires, or when ensureCaches is called. The
 * getters reduce a fluid to a config id, look it up in the matching map and fall back to the
 * section default when there is no entry.
 */
package com.bratedex.ffwaterfalls;

import com.bratedex.ffutilities.api.config.ConfigLists;
import com.bratedex.ffutilities.api.config.ConfigValidators;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = FFWaterFalls.MODID)
public class Config {

    /**
     * One builder serves every define call below; each push/pop pair sets the section a value is
     * written under, so values must be defined between the matching push and pop.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue MAX_FALL_STEPS_PER_TICK;
    public static final ModConfigSpec.IntValue MAX_STACK_SCAN;
    public static final ModConfigSpec.BooleanValue RESCAN_CHUNK_ON_LOAD;

    public static final ModConfigSpec.IntValue DEFAULT_FALL_SPEED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_FLUID_SPEEDS;
    public static final ModConfigSpec.BooleanValue DEFAULT_REMOVE_ON_SAME_SOURCE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_FLUID_REMOVE_ON_SAME_SOURCE;
    public static final ModConfigSpec.BooleanValue DEFAULT_FALL_THROUGH_WATERLOGGABLE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_FLUID_FALL_THROUGH_WATERLOGGABLE;

    public static final ModConfigSpec.BooleanValue ENABLE_LIMIT_VERTICAL_FALL;
    public static final ModConfigSpec.BooleanValue ALWAYS_FALL_AT_LEAST_ONE_BLOCK;

    public static final ModConfigSpec.BooleanValue DISABLE_FLUID_SPREAD_MIXIN;

    static {
        BUILDER.push("performance");

        // defineInRange limits the stored value to 16–10000, with 512 used when the entry is
        // absent.
        MAX_FALL_STEPS_PER_TICK = BUILDER
                .comment("Maximum number of fall steps processed per dimension per game tick.",
                        "Limits lag when huge volumes of liquid collapse at once. (default 512)")
                .defineInRange("maxFallStepsPerTick", 512, 16, 10000);

        MAX_STACK_SCAN = BUILDER
                .comment("When a source falls, how many blocks upward to scan for a contiguous same-fluid stack to schedule.",
                        "Caps work for very tall columns. (default 256)")
                .defineInRange("maxStackScan", 256, 16, 1024);

        RESCAN_CHUNK_ON_LOAD = BUILDER
                .comment("If true, every loaded chunk is scanned for unsupported fluid sources and those sources start falling.",
                        "Leave FALSE so oceans/lakes from world generation stay still until something activates them",
                        "(block broken under them, neighbor update, player/dispenser placement, etc.). (default false)")
                .define("rescanChunkOnLoad", false);

        BUILDER.pop();

        BUILDER.push("liquidProperties");

        DEFAULT_FALL_SPEED = BUILDER
                .comment("Fallback ticks-per-block for any liquid with no entry in customFluidSpeeds. Lower = faster. (default 6)")
                .defineInRange("defaultFallSpeed", 6, 1, 40);

        // defineListAllowEmpty accepts an empty list, uses "" as the starting value for a newly
        // added element, and runs validateSpeedEntry on each element.
        CUSTOM_FLUID_SPEEDS = BUILDER
                .comment("Fall speeds for specific fluids. Format: \"modid:fluid_name=ticks\" e.g. \"minecraft:water=6\".",
                        "Lower ticks = faster fall. Water and lava are included by default; add modded fluids the same way.")
                .defineListAllowEmpty("customFluidSpeeds",
                        List.of("minecraft:water=6", "minecraft:lava=12"),
                        () -> "",
                        Config::validateSpeedEntry);

        DEFAULT_REMOVE_ON_SAME_SOURCE = BUILDER
                .comment("Fallback for any liquid with no entry in customFluidRemoveOnSameSource:",
                        "destroy source after landing above same-type source (waits one fall-speed interval first).",
                        "Settled waterlogged blocks count as sources for this check.")
                .define("defaultRemoveOnSameSource", false);

        CUSTOM_FLUID_REMOVE_ON_SAME_SOURCE = BUILDER
                .comment("Per-fluid remove-on-same-source. Format: \"modid:fluid_name=true\" or \"modid:fluid_name=false\".",
                        "Water and lava are included by default; add modded fluids the same way.",
                        "Settled waterlogged blocks count as sources for this check.")
                .defineListAllowEmpty("customFluidRemoveOnSameSource",
                        List.of("minecraft:water=false", "minecraft:lava=false"),
                        () -> "",
                        Config::validateBooleanEntry);

        DEFAULT_FALL_THROUGH_WATERLOGGABLE = BUILDER
                .comment("Fallback for any liquid with no entry in customFluidFallThroughWaterloggable:",
                        "if true, the fluid waterlogs waterloggable blocks (e.g. fences) while falling through them,",
                        "then continues falling if space below allows.")
                .define("defaultFallThroughWaterloggable", false);

        CUSTOM_FLUID_FALL_THROUGH_WATERLOGGABLE = BUILDER
                .comment("Per-fluid fall-through-waterloggable. Format: \"modid:fluid_name=true\" or \"modid:fluid_name=false\".",
                        "When true, falling sources waterlog blocks like fences on the way down and keep falling if possible.",
                        "Water is enabled by default; lava is not (vanilla waterlogging is water-only).")
                .defineListAllowEmpty("customFluidFallThroughWaterloggable",
                        List.of("minecraft:water=true", "minecraft:lava=false"),
                        () -> "",
                        Config::validateBooleanEntry);

        BUILDER.pop();

        BUILDER.push("verticalFallLimit");

        ENABLE_LIMIT_VERTICAL_FALL = BUILDER
                .comment("When true, downward fluid expansion is limited to vanilla spread distance:",
                        "(sourceMaxAmount - 1) / dropOff (water=7, overworld lava=3, nether lava=7).",
                        "When a fall is blocked, sideways expansion uses the fluid level implied by",
                        "how far the column has already fallen, not source-level spread.",
                        "Spread into a different fluid is not limited so mixing still works.",
                        "Default: true.")
                .define("enableLimitVerticalFall", true);

        ALWAYS_FALL_AT_LEAST_ONE_BLOCK = BUILDER
                .comment("When true, a hanging same-type flowing film (air/replaceable under it) may drop",
                        "one extra block, and falling sources may step into that film.",
                        "The extra block is counted on the COLUMN (reach + 1), not on every cell.",
                        "Vertical-fall limit still stops further downward spread after that.",
                        "Does NOT let a landed source eat a grounded puddle (flow sitting on solid/source).",
                        "Example: water reach 7 + this option → at most 8 blocks down from the column top;",
                        "a source on flowing lava on stone stays put.",
                        "Default: true.")
                .define("alwaysFallAtLeastOneBlock", true);

        BUILDER.pop();

        BUILDER.push("compatibility");

        DISABLE_FLUID_SPREAD_MIXIN = BUILDER
                .comment("Disables this mod's FlowingFluid.spread mixin (compatibility).",
                        "That mixin stops mid-fall liquid sources from spreading in any direction.",
                        "Turn this ON if another mod's fluids break, crash, or behave wrongly with FFWaterFalls,",
                        "or if you need vanilla/other-mod fluid spread while sources are falling.",
                        "When disabled, falling sources can expand like normal liquids during the fall pause.",
                        "Takes effect after config reload (or restart). Default: false (mixin behaviour active).")
                .define("disableFluidSpreadMixin", false);

        BUILDER.pop();

        // SPEC can only be built once every section has been popped; this is the spec that
        // FFWaterFalls registers and that the event handlers compare against.
        SPEC = BUILDER.build();
    }

    /**
     * It is assigned in the static block above, which Java permits because that block only writes
     * the field before its textual declaration.
     */
    static final ModConfigSpec SPEC;

    /**
     * These maps start empty, so lookups made before the first rebuild return the defaults; they
     * are volatile and replaced whole, so a getter on another thread sees either the old or the
     * new map.
     */
    private static volatile Map<String, Integer> SPEED_BY_ID = Map.of();
    private static volatile Map<String, Boolean> REMOVE_BY_ID = Map.of();
    private static volatile Map<String, Boolean> WATERLOG_FALL_BY_ID = Map.of();

    @SubscribeEvent
    static void onConfigLoad(ModConfigEvent.Loading event) {
        // Config events fire for every registered config, so this identity check against SPEC
        // limits the rebuild to this mod's spec.
        if (event.getConfig().getSpec() == SPEC) {
            rebuildCaches();
        }
    }

    @SubscribeEvent
    static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            rebuildCaches();
        }
    }

    /** Call during common setup before any fluid ticks rely on config. */
    public static void ensureCaches() {
        // This is the same rebuild the events run, and repeated calls only replace the three maps
        // again.
        rebuildCaches();
    }

    /**
     * Each map is filled completely before its single write, so a map is never seen half-built;
     * the three writes are separate, so a reader can briefly pair a new speed map with older
     * boolean maps.
     */
    private static void rebuildCaches() {
        // The bounds 1–40 match defaultFallSpeed and validateSpeedEntry.
        SPEED_BY_ID = Collections.unmodifiableMap(parseIntList(CUSTOM_FLUID_SPEEDS.get(), 1, 40));
        REMOVE_BY_ID = Collections.unmodifiableMap(parseBooleanList(CUSTOM_FLUID_REMOVE_ON_SAME_SOURCE.get()));
        WATERLOG_FALL_BY_ID = Collections.unmodifiableMap(parseBooleanList(CUSTOM_FLUID_FALL_THROUGH_WATERLOGGABLE.get()));
    }

    /**
     * Returns a mutable map from the text before the last '=' to the integer after it, and
     * silently skips null or blank entries, entries with no id, non-numbers and values outside
     * [min, max]; when an id repeats, the later entry wins. For example, "minecraft:water=6" has
     * '=' at index 15 and yields "minecraft:water" → 6.
     */
    private static Map<String, Integer> parseIntList(List<? extends String> list, int min, int max) {
        Map<String, Integer> map = new HashMap<>();
        if (list == null) {
            return map;
        }
        for (String entry : list) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // With lastIndexOf, "a=b=5" gives id "a=b" and value 5; eq is -1 when there is no '='
            // and 0 when the id is empty, and both cases are skipped.
            int eq = entry.lastIndexOf('=');
            if (eq <= 0) {
                continue;
            }
            String id = entry.substring(0, eq).trim();
            try {
                int v = Integer.parseInt(entry.substring(eq + 1).trim());
                // An entry such as "minecraft:lava=0" is dropped, so lava then takes
                // defaultFallSpeed.
                if (v >= min && v <= max) {
                    map.put(id, v);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    /**
     * Splitting is delegated to the utilities library on '=', and its result is copied into a
     * HashMap before being wrapped as read-only.
     */
    private static Map<String, Boolean> parseBooleanList(List<? extends String> list) {
        return new HashMap<>(ConfigLists.stringBooleans(list, '='));
    }

    private static boolean validateSpeedEntry(Object obj) {
        return ConfigValidators.keyedIntInRange(obj, 1, 40);
    }

    private static boolean validateBooleanEntry(Object obj) {
        return ConfigValidators.keyedBoolean(obj);
    }

    /**
     * Water and lava, whether still or flowing, map straight to their source ids; other flowing
     * fluids use their source's registry key, so both variants share one entry; other fluids use
     * their own key, and null sends the getters to the defaults.
     */
    private static String fluidConfigId(Fluid fluid) {
        if (fluid.isSame(Fluids.WATER) || fluid.isSame(Fluids.FLOWING_WATER)) {
            return "minecraft:water";
        }
        if (fluid.isSame(Fluids.LAVA) || fluid.isSame(Fluids.FLOWING_LAVA)) {
            return "minecraft:lava";
        }
        if (fluid instanceof FlowingFluid flowing) {
            Fluid source = flowing.getSource();
            ResourceLocation sourceKey = BuiltInRegistries.FLUID.getKey(source);
            if (sourceKey != null) {
                return sourceKey.toString();
            }
        }
        ResourceLocation key = BuiltInRegistries.FLUID.getKey(fluid);
        return key != null ? key.toString() : null;
    }

    /**
     * A custom entry wins over the default: minecraft:flowing_water becomes "minecraft:water" and
     * returns 6 with the shipped list, while a fluid missing from the list gets defaultFallSpeed.
     */
    public static int getFallSpeed(Fluid fluid) {
        String id = fluidConfigId(fluid);
        if (id != null) {
            Integer cached = SPEED_BY_ID.get(id);
            if (cached != null) {
                return cached;
            }
        }
        return DEFAULT_FALL_SPEED.get();
    }

    /**
     * This uses the same id lookup as getFallSpeed, with defaultRemoveOnSameSource as the
     * fallback.
     */
    public static boolean getRemoveOnSameSource(Fluid fluid) {
        String id = fluidConfigId(fluid);
        if (id != null) {
            Boolean cached = REMOVE_BY_ID.get(id);
            if (cached != null) {
                return cached;
            }
        }
        return DEFAULT_REMOVE_ON_SAME_SOURCE.get();
    }

    /**
     * This uses the same id lookup, with defaultFallThroughWaterloggable as the fallback.
     */
    public static boolean getFallThroughWaterloggable(Fluid fluid) {
        String id = fluidConfigId(fluid);
        if (id != null) {
            Boolean cached = WATERLOG_FALL_BY_ID.get(id);
            if (cached != null) {
                return cached;
            }
        }
        return DEFAULT_FALL_THROUGH_WATERLOGGABLE.get();
    }
}
