// Stand-in for the Xray core library libXray (Go, gomobile), not available here: the dialer
// controller interface the core calls to protect the sockets it dials.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
