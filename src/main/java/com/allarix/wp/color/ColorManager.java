package com.allarix.wp.color;

/**
 * Colour handling of a scene; this wallpaper takes its colours from its settings.
 */
public class ColorManager {
}
