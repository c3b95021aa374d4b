/*
 * Shows an article in the web-app fragment, wrapped in a layout that adds a header with a close
 * button and the owner's avatar. onCreate builds the page URL from the article's viewUrl plus
 * query flags for web view mode, theme darkness and supported features. onCreateView nests the
 * base web view inside fragment_web_article, and onViewCreated loads the avatar, which opens the
 * owner's ProfileFragment when tapped. After launch logging the page receives an
 * articleWebViewShow event.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;

public class ArticleFragment extends VkWebAppFragment implements BackInterceptor {
    private Article article;
    private RelativeLayout headerLayout;
    private SimpleDraweeView ownerImage;

    public static ArticleFragment newInstance(Article article) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable("article", article);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        article = getArguments().getParcelable("article");
        // The separator is "&" only when viewUrl already contains wall_owner_id=, otherwise "?"; a
        // viewUrl without it under a light theme gets "?web_view=1&dark=0&photo_view=1&...".
        url = article.viewUrl + (!article.viewUrl.contains("wall_owner_id=") ? "?" : "&") +
                "web_view=1&dark=" + (ThemeManager.getCurrentTheme().isDark ? 1 : 0) + "&photo_view=1&audio_bridge=1&supports_infinite_scroll=1";
        uri = Uri.parse(url);
        // The status bar style follows whether the current theme is an overlay theme.
        darkStatusBar = ColorUtils2.getCurrentTheme().isOverlay;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is built first so it can be placed inside content_layout of the new root,
        // which is returned as the fragment's view in its place.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View newRoot = inflater.inflate(R.layout.fragment_web_article, container, false);

        headerLayout = newRoot.findViewById(R.id.header_layout);
        ownerImage = newRoot.findViewById(R.id.image);
        headerLayout.findViewById(R.id.close_button).setOnClickListener(this::onCloseClick);

        FrameLayout layout = newRoot.findViewById(R.id.content_layout);
        layout.addView(root);
        // Called after headerLayout is assigned, so the override below also moves the header below
        // the top inset.
        setTopPadding(getTopInset());
        return newRoot;
    }

    private void onCloseClick(View view) {
        // The close button behaves like the back button.
        getActivity().onBackPressed();
    }

    @Override
    protected boolean isVkui() {
        return true;
    }

    @Override
    protected void logLaunch() {
        super.logLaunch();
        // The event is dispatched to the page's window after the base logging, and onPageReady
        // follows it.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"VKWebAppEvent\", {" +
                "\"detail\": {\"type\": \"articleWebViewShow\"," +
                "}}));", null);
        onPageReady();
    }

    @Override
    public boolean isFullscreenMode() {
        return false;
    }

    @Override
    public void setTopPadding(int padding) {
        super.setTopPadding(padding);
        // headerLayout is null before onCreateView, so padding set earlier reaches only the base
        // class.
        if (headerLayout != null) {
            ((ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams()).topMargin = padding;
        }
    }

    @Override
    public boolean hidesDock() {
        return true;
    }

    @Override
    protected boolean showsNavbar() {
        return false;
    }

    @Override
    protected boolean isSecureMode() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ownerImage is set in onCreateView, which runs before this method.
        ownerImage.setImageURI(article.ownerPhoto);
        ownerImage.setOnClickListener(this::openOwnerProfile);
    }

    private void openOwnerProfile(View view) {
        // The profile screen receives the article's ownerId under the "owner_id" argument.
        androidx.fragment.app.Fragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", article.ownerId);
        fragment.setArguments(args);
        ((MainActivity2) getActivity()).showFragment(fragment);
    }
}
