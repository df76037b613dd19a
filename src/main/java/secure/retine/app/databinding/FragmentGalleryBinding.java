/*
 * Inflates fragment_gallery and keeps direct references to its WebView and ProgressBar, found once
 * by id in the private constructor and read later through the public fields.
 */
package secure.retine.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import secure.retine.app.R;

/** What view binding makes from layout fragment_gallery. */
public final class FragmentGalleryBinding {
    private final View rootView;
    public final WebView webView;
    public final ProgressBar progressBar;

    private FragmentGalleryBinding(View rootView) {
        this.rootView = rootView;
        webView = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentGalleryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached so the root's layout params are read against parent;
        // attaching happens through addView, which needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentGalleryBinding(root);
    }
}
