// Stand-in for Minecraft's client Screen: the type a config screen is.
package net.minecraft.client.gui.screens;

/**
 * Empty here; Minecraft's Screen is abstract and built with a title.
 */
public class Screen {}
