// Remplacant de Minecraft : WorldRenderer, type seulement.
package net.minecraft;

public class class_761 {
}
