// Remplacant de Voxy : une instance Voxy (monde LOD ouvert).
package me.cortex.voxy.commonImpl;

public class VoxyInstance {
}
