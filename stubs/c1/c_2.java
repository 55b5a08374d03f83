// Stand-in for the ads SDK's banner listener; h() reports a loaded banner.
package c1;

public abstract class c_2 {

    public void d() {
    }

    public void h() {
    }

    public void m() {
    }
}
