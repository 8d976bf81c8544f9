/*
 * Implements a Flutter method-channel result whose behaviour is picked by kind: 0 forwards each
 * call to another result through a Handler, 1 handles restoration replies, and any other value
 * encodes the outcome into an envelope sent through a binary reply. The meaning of host and sink
 * depends on kind, so both are cast on each call.
 */
package callbacks;

import Z0.l_2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ChannelHandler implements io.flutter.plugin.common.MethodChannel.Result {

    public final int kind;
    public final Object host;
    /**
     * For kind 0 this is the wrapped result, for kind 1 a byte array, and otherwise the
     * BinaryReply that receives the encoded envelope.
     */
    public final Object sink;

    public ChannelHandler(int i, Object obj, Object obj2) {
        this.kind = i;
        this.host = obj;
        this.sink = obj2;
    }

    @Override
    public final void error(String str, String str2, Object obj) {
        switch (this.kind) {
            case 0:
                ((Handler) this.host).post(new ChannelDispatch(this, str, str2, obj));
                break;
            case 1:
                Log.e("RestorationChannel", "Error " + str + " while sending restoration data to framework: " + str2);
                break;
            default:
                ((BinaryMessenger.BinaryReply) this.sink).reply(((MethodChannel) this.host).codec.encodeErrorEnvelope(str, str2, obj));
                break;
        }
    }

    @Override
    public final void success(Object obj) {
        switch (this.kind) {
            case 0:
                ((Handler) this.host).post(new ResultTask(0, this, obj));
                break;
            case 1:
                l_2 channel = (l_2) this.host;
                // The reply value obj is ignored; the bytes held in sink are stored on host
                // instead.
                channel.b = (byte[]) this.sink;
                break;
            default:
                ((BinaryMessenger.BinaryReply) this.sink).reply(((MethodChannel) this.host).codec.encodeSuccessEnvelope(obj));
                break;
        }
    }

    @Override
    public final void notImplemented() {
        switch (this.kind) {
            case 0:
                ((Handler) this.host).post(new TaskRunnable(0, (ChannelHandler) this.sink));
                break;
            case 1:
                break;
            default:
                ((BinaryMessenger.BinaryReply) this.sink).reply(null);
                break;
        }
    }

    private final void reset() {
    }

    /**
     * Wraps channelHandler as kind 0, so every call on the new object is replayed on the main
     * looper's thread.
     */
    public ChannelHandler(ChannelHandler channelHandler) {
        this.kind = 0;
        this.host = new Handler(Looper.getMainLooper());
        this.sink = channelHandler;
    }
}
