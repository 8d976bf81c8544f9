// Stand-in for Flutter's BinaryMessenger (not the real engine).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Sends and receives binary channel messages. */
public interface BinaryMessenger {

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
