// Remplacant de Voxy : l'interface que Voxy greffe sur le WorldRenderer de Minecraft.
package me.cortex.voxy.client.core;

public interface IGetVoxyRenderSystem {
    void shutdownRenderer();

    void createRenderer();
}
