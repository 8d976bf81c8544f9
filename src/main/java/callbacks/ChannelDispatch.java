package callbacks;

/**
 * Holds the arguments of one error call so it can be replayed on the owner's sink from another
 * thread.
 */
public final class ChannelDispatch implements Runnable {
    public final ChannelHandler owner;

    public final String first;

    public final String second;

    public final Object value;

    public ChannelDispatch(ChannelHandler channelHandler, String str, String str2, Object obj) {
        this.owner = channelHandler;
        this.first = str;
        this.second = str2;
        this.value = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ((ChannelHandler) this.owner.sink).error(this.first, this.second, this.value);
    }
}
