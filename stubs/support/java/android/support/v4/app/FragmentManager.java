// Stand-in for the support library's android.support.v4.app.FragmentManager: wraps the platform android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager mFragmentManager;

    // Wraps the platform fragment manager, e.g. the one from Activity.getFragmentManager().
    public FragmentManager(android.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    // Returns the fragment added under this tag, or null.
    android.app.Fragment findFragmentByTag(String tag) {
        return mFragmentManager.findFragmentByTag(tag);
    }

    // Adds the fragment into the container view and runs the transaction at once.
    void addNow(int containerViewId, android.app.Fragment fragment, String tag) {
        mFragmentManager.beginTransaction()
                .add(containerViewId, fragment, tag)
                .commitNowAllowingStateLoss();
    }
}
