// Stand-in for the ads SDK's initialisation status, handed to i1.c_2.a.
package i1;

public class b_2 {
}
