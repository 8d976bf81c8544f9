// Stand-in for androidx.lifecycle's LifecycleRegistry (c = handleLifecycleEvent).
package androidx.lifecycle;

public class n_2 {

    public void c(f_2 event) {
    }
}
