// Stand-in for the support library's android.support.v4.app.Fragment: hands on to the platform android.app.Fragment.
package android.support.v4.app;

// The platform fragment already does the lifecycle, getActivity, getString and startActivity.
public class Fragment extends android.app.Fragment {
}
