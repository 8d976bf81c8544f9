// Stand-in for a Flutter engine loader internal (b = the loader, b.e = its FlutterJNI).
package U0;

public class c_2 {

    public Loader b;

    public static class Loader {
        public Jni e;
    }

    public static class Jni {
        public void prefetchDefaultFontManager() {
        }
    }
}
