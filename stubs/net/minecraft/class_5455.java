// Remplacant de Minecraft : DynamicRegistryManager, un registre par cle.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
        // Unknown keys get an empty registry; Minecraft throws.
        return (class_2378<T>) this.registries.computeIfAbsent(key, k -> new class_2378<>());
    }
}
