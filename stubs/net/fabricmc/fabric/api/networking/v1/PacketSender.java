// Remplacant de Fabric API : type de l'argument de JOIN, que le mod n'utilise pas.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
