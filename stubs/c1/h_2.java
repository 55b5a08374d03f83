// Stand-in for the ads SDK's banner view: a blank view that serves no ad. Loading a request
// reports the load to the listener at once.
package c1;

import android.content.Context;
import android.view.View;

public class h_2 extends View {

    g_2 adSize;
    String adUnitId;
    c_2 listener;

    public h_2(Context context) {
        super(context);
    }

    public void setAdSize(g_2 size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(c_2 l) {
        listener = l;
    }

    // loads the request
    public void b(f_2 request) {
        if (listener != null) {
            listener.h();
        }
    }

    // destroys the banner
    public void a() {
        listener = null;
    }
}
