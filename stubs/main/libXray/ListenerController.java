// Stand-in for the Xray core library libXray (Go, gomobile), not available here: the listener
// controller interface the core calls to protect the sockets it listens on.
package libXray;

public interface ListenerController {
    boolean protectFd(long fd);
}
