// Remplacant de Minecraft : ClientPlayNetworkHandler, type seulement.
package net.minecraft;

public class class_634 {
}
