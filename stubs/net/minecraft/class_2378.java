// Remplacant de Minecraft : Registry, type seulement.
package net.minecraft;

public final class class_2378<T> {
}
