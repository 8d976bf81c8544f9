// Stand-in for Flutter's RestorationChannel internal (b = the restoration data).
package Z0;

public class l_2 {

    public byte[] b;
}
