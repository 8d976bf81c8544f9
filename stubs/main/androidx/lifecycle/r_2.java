// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (counters, sent flags, registry).
package androidx.lifecycle;

public class r_2 {

    public int g;
    public int h;
    public boolean i;
    public boolean j;
    public n_2 l;
}
