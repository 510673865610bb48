/*
 * Inflates the photo order screen's layout and looks each of its views up by id once, keeping them
 * in fields so callers reach every view without searching again. The static inflate is the only
 * way to build it; it hands the layout's root FrameLayout to the private constructor, and getRoot
 * returns that same root.
 */
package app.editor.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.garberex.appcompat.button.COUIButton;
import com.garberex.appcompat.viewpager.COUIViewPager2;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.heytap.widgetengine.home.editor.preview.CustomCOUIRecyclerView;

import app.datastore.R;

/** View binding of the photo order screen's layout (image_pro_opener9_impre.xml), written as the build has no binding generator. */
public final class ImageProOpener9ImpreBinding implements ViewBinding {
    private final FrameLayout root;
    public final CollapsingToolbarLayout toolbarLayout;
    public final MaterialCardView cardView;
    public final COUIViewPager2 viewPager;
    public final CustomCOUIRecyclerView recyclerView;
    public final View selectImage;
    public final ImageView selectIcon;
    public final TextView selectText;
    public final COUIButton removeImage;
    public final COUIButton createButton;
    public final ProgressBar progressBar;

    /**
     * Each lookup runs once, here, on the given root; a view whose id the layout lacks leaves its
     * field null.
     */
    private ImageProOpener9ImpreBinding(FrameLayout root) {
        this.root = root;
        toolbarLayout = root.findViewById(R.id.photo_toolbar_layout);
        cardView = root.findViewById(R.id.photo_card);
        viewPager = root.findViewById(R.id.photo_pager);
        recyclerView = root.findViewById(R.id.photo_tabs);
        selectImage = root.findViewById(R.id.photo_select);
        selectIcon = root.findViewById(R.id.photo_select_icon);
        selectText = root.findViewById(R.id.photo_select_text);
        removeImage = root.findViewById(R.id.photo_remove);
        createButton = root.findViewById(R.id.photo_create);
        progressBar = root.findViewById(R.id.photo_progress);
    }

    @Override
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * With attachToParent set, parent must be non-null, as the new root is then read from it.
     */
    public static ImageProOpener9ImpreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.image_pro_opener9_impre, parent, attachToParent);
        // When attached, inflate returns the parent rather than the new view, so the root is the
        // parent's last child, just added; the cast throws ClassCastException if the layout's top
        // view isn't a FrameLayout.
        return new ImageProOpener9ImpreBinding((FrameLayout) (attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view));
    }
}
