/*
 * Inflates fragment_home and resolves its webView and progressBar by id once, in the constructor;
 * getRoot returns the inflated tree so a caller can use it as its content view.
 */
package secure.retine.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import secure.retine.app.R;

/** What view binding makes from layout fragment_home. */
public final class FragmentHomeBinding {
    private final View rootView;
    public final WebView webView;
    public final ProgressBar progressBar;

    private FragmentHomeBinding(View rootView) {
        this.rootView = rootView;
        webView = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and calling addView only on request lets a caller pass a
        // parent just for layout params.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentHomeBinding(root);
    }
}
