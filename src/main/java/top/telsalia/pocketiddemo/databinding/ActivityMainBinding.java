/*
 * Turns the inflated activity_main layout into one object whose typed fields point at its buttons,
 * cards, progress bar and text views, so callers never look views up by ID themselves. Both
 * inflate overloads end in bind. bind finds each required view under the root, one at a time, and
 * passes all of them to the private constructor. If any view is missing, bind throws instead of
 * returning a partly filled binding.
 */
package top.telsalia.pocketiddemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.telsalia.pocketiddemo.R;

/**
 * All view fields are final and set once in the constructor, so a binding keeps pointing at the
 * same view tree for as long as it lives.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated layout. It stays private and is exposed through getRoot, which is what
     * a caller hands to setContentView or adds to a container.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnLogoutGlobal;

    @NonNull
    public final MaterialButton btnLogoutLocal;

    @NonNull
    public final MaterialButton btnOpenPortal;

    @NonNull
    public final MaterialButton btnRefresh;

    @NonNull
    public final MaterialButton btnSignIn;

    @NonNull
    public final LinearLayout cardAuthenticated;

    @NonNull
    public final LinearLayout cardUnauthenticated;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView tvClaimsJson;

    @NonNull
    public final TextView tvConfigInfo;

    @NonNull
    public final TextView tvErrorBanner;

    @NonNull
    public final TextView tvServerBadge;

    @NonNull
    public final TextView tvStatusBanner;

    @NonNull
    public final TextView tvUserMeta;

    @NonNull
    public final TextView tvUserName;

    /**
     * Private, so instances come only from bind, which checks every argument for null before
     * calling this.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogoutGlobal,
            @NonNull MaterialButton btnLogoutLocal, @NonNull MaterialButton btnOpenPortal,
            @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnSignIn,
            @NonNull LinearLayout cardAuthenticated, @NonNull LinearLayout cardUnauthenticated,
            @NonNull ProgressBar progressBar, @NonNull TextView tvClaimsJson, @NonNull TextView tvConfigInfo,
            @NonNull TextView tvErrorBanner, @NonNull TextView tvServerBadge, @NonNull TextView tvStatusBanner,
            @NonNull TextView tvUserMeta, @NonNull TextView tvUserName) {
        // Plain field copies with no checks of their own; the non-null guarantee comes entirely
        // from bind.
        this.rootView = rootView;
        this.btnLogoutGlobal = btnLogoutGlobal;
        this.btnLogoutLocal = btnLogoutLocal;
        this.btnOpenPortal = btnOpenPortal;
        this.btnRefresh = btnRefresh;
        this.btnSignIn = btnSignIn;
        this.cardAuthenticated = cardAuthenticated;
        this.cardUnauthenticated = cardUnauthenticated;
        this.progressBar = progressBar;
        this.tvClaimsJson = tvClaimsJson;
        this.tvConfigInfo = tvConfigInfo;
        this.tvErrorBanner = tvErrorBanner;
        this.tvServerBadge = tvServerBadge;
        this.tvStatusBanner = tvStatusBanner;
        this.tvUserMeta = tvUserMeta;
        this.tvUserName = tvUserName;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // Narrows the View return type of ViewBinding.getRoot to ScrollView, which matches the
        // cast bind applies to the root.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attach, so the view tree is created detached and the caller must
        // place it, for example with setContentView(binding.getRoot()).
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false, so the returned view is the layout's own root
        // rather than the parent. Passing true would return the parent, and bind would then run
        // against the wrong view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // A parent is only needed when attachToParent is true. In that case a null parent makes
        // the addView call below throw a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Runs after the optional attach, so a view missing from the layout fails here even though
        // the tree is already in the parent.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Declared outside every branch so that its last value is still readable at the throw that
        // follows the nested checks.
        int id;
        // id holds the last looked-up view so a missing one can be named in the exception
        id = R.id.btnLogoutGlobal;
        // Lookups run in a fixed order, and the first null skips all the later ones. If
        // btnOpenPortal and tvUserName are both missing, the exception reports only btnOpenPortal.
        MaterialButton btnLogoutGlobal = ViewBindings.findChildViewById(rootView, id);
        if (btnLogoutGlobal != null) {
            id = R.id.btnLogoutLocal;
            MaterialButton btnLogoutLocal = ViewBindings.findChildViewById(rootView, id);
            if (btnLogoutLocal != null) {
                id = R.id.btnOpenPortal;
                MaterialButton btnOpenPortal = ViewBindings.findChildViewById(rootView, id);
                if (btnOpenPortal != null) {
                    id = R.id.btnRefresh;
                    MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
                    if (btnRefresh != null) {
                        id = R.id.btnSignIn;
                        MaterialButton btnSignIn = ViewBindings.findChildViewById(rootView, id);
                        if (btnSignIn != null) {
                            id = R.id.cardAuthenticated;
                            LinearLayout cardAuthenticated = ViewBindings.findChildViewById(rootView, id);
                            if (cardAuthenticated != null) {
                                id = R.id.cardUnauthenticated;
                                LinearLayout cardUnauthenticated = ViewBindings.findChildViewById(rootView, id);
                                if (cardUnauthenticated != null) {
                                    id = R.id.progressBar;
                                    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                                    if (progressBar != null) {
                                        id = R.id.tvClaimsJson;
                                        TextView tvClaimsJson = ViewBindings.findChildViewById(rootView, id);
                                        if (tvClaimsJson != null) {
                                            id = R.id.tvConfigInfo;
                                            TextView tvConfigInfo = ViewBindings.findChildViewById(rootView, id);
                                            if (tvConfigInfo != null) {
                                                id = R.id.tvErrorBanner;
                                                TextView tvErrorBanner = ViewBindings.findChildViewById(rootView, id);
                                                if (tvErrorBanner != null) {
                                                    id = R.id.tvServerBadge;
                                                    TextView tvServerBadge = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvServerBadge != null) {
                                                        id = R.id.tvStatusBanner;
                                                        TextView tvStatusBanner = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvStatusBanner != null) {
                                                            id = R.id.tvUserMeta;
                                                            TextView tvUserMeta = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvUserMeta != null) {
                                                                id = R.id.tvUserName;
                                                                TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
                                                                if (tvUserName != null) {
                                                                    // Runs only once all fifteen lookups have succeeded.
                                                                    // A root that is not a ScrollView then fails with a
                                                                    // ClassCastException here rather than with the
                                                                    // missing-view message.
                                                                    return new ActivityMainBinding((ScrollView) rootView, btnLogoutGlobal,
                                                                            btnLogoutLocal, btnOpenPortal, btnRefresh, btnSignIn,
                                                                            cardAuthenticated, cardUnauthenticated, progressBar,
                                                                            tvClaimsJson, tvConfigInfo, tvErrorBanner, tvServerBadge,
                                                                            tvStatusBanner, tvUserMeta, tvUserName);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, so id is that first missing view. The message
        // carries its full resource name, such as "top.telsalia.pocketiddemo:id/btnRefresh".
        String resourceName = rootView.getResources().getResourceName(id);
        // getResourceName throws Resources.NotFoundException when id is unknown to the root's
        // Resources, so the message relies on id coming from this R class.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
