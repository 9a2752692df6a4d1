// Remplacant de Minecraft : WorldRenderer, auquel Voxy greffe son rendu LOD (IGetVoxyRenderSystem).
package net.minecraft;

import me.cortex.voxy.client.core.IGetVoxyRenderSystem;

public class class_761 implements IGetVoxyRenderSystem {
    public volatile boolean voxyRendering = true;
    public volatile int voxyRendererStarts;

    @Override
    public void shutdownRenderer() {
        this.voxyRendering = false;
    }

    @Override
    public void createRenderer() {
        this.voxyRendering = true;
        this.voxyRendererStarts++;
    }
}
