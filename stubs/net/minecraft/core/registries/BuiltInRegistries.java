// Stand-in for Minecraft's BuiltInRegistries: only the fluid registry's keys.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public interface Registry<T> {
        ResourceLocation getKey(T value);
    }

    /**
     * Every fluid gets the minecraft namespace here; the game keys each fluid by its registered
     * id.
     */
    public static final Registry<Fluid> FLUID = fluid -> new ResourceLocation("minecraft", fluid.toString());
}
