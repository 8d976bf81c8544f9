// Stand-in for a Flutter engine internal in io.flutter.plugin.platform (only e(boolean) is called).
package io.flutter.plugin.platform;

public class j_2 {

    public void e(boolean flag) {
    }
}
