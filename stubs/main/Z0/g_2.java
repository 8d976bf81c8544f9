// Stand-in for a Flutter engine internal typeface callback (only b(Typeface) is called).
package Z0;

import android.graphics.Typeface;

public class g_2 {

    public void b(Typeface typeface) {
    }
}
