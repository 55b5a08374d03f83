// Stand-in for the ads SDK's banner size; i is the plain banner.
package c1;

public class g_2 {

    public static final g_2 i = new g_2();
}
