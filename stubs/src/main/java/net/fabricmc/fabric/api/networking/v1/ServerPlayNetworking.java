// Stand-in for Fabric API's ServerPlayNetworking (part of the host): encodes the payload with its
// registered codec, decodes it again as the other side would, and hands it to the client.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_3222 player, class_8710 payload) {
        class_9139 codec = PayloadTypeRegistry.playS2C().codec(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + payload.method_56479() + " is not registered");
        }
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        ClientPlayNetworking.deliver((class_8710) codec.decode(buf));
    }
}
