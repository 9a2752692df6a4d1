// Remplacant de Fabric Loader : cote d'execution.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
