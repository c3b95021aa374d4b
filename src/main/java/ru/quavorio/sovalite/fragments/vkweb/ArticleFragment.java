/*
 * Shows a single article in the VK web view inherited from VKUIFragment, under a native top panel
 * with a back button and the owner's avatar. create() stores the ArticleAttachment in the
 * arguments, and onCreate reads it back to build the page address and the status-bar style.
 * onCreateView nests the base web view inside the article layout. Once the page loads, it is told
 * it is being shown as an article. A tap on the avatar opens the owner's profile.
 */
package ru.quavorio.sovalite.fragments.vkweb;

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
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import eightbitlab.com.blurview.BlurView;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.attachments.ArticleAttachment;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.themes.ThemeEngine;

public class ArticleFragment extends VKUIFragment implements HideableNavigationFragment {
    private static final String EXTRA_ARTICLE = "article";

    private ArticleAttachment articleAttachment;

    private RelativeLayout topInner;
    private SimpleDraweeView ownerAvatar;
    private BlurView topPanelBlur;

    /**
     * Passes the attachment through the arguments Bundle, so onCreate can read it again after the
     * fragment is recreated.
     */
    public static ArticleFragment create(ArticleAttachment article) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ARTICLE, article);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the attachment back from the arguments; the web address below depends on it.
        articleAttachment = getArguments().getParcelable(EXTRA_ARTICLE);

        //noinspection ConstantConditions
        appURL = articleAttachment.viewUrl + (articleAttachment.viewUrl.contains("?wall_owner_id=") ? "&" : "?")
                + "web_view=1"
                + "&dark=" + (Prefs.isDarkThemeEnabled() ? 1 : 0)
                + "&photo_view=1"
                + "&audio_bridge=1"
                + "&supports_infinite_scroll=1";
        appUri = Uri.parse(appURL);

        // appURL, appUri and lightStatusBar are not declared here, so they are fields inherited
        // from the base class.
        lightStatusBar = ThemeEngine.getCurrentTheme().lightStatusBar;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class's view is built first and then placed inside this layout's container, so
        // the web view sits beneath the article's own top panel.
        View underneath = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.article_fragment, container, false);


        topInner = view.findViewById(R.id.rl_top_article_panel_inner);
        ownerAvatar = view.findViewById(R.id.iv_article_avatar);

        topInner.findViewById(R.id.iv_back).setOnClickListener(v -> getActivity().onBackPressed());

        FrameLayout container_v = view.findViewById(R.id.container);
        container_v.addView(underneath);

        // Runs after topInner is assigned, so the override below can apply the status-bar margin
        // to the panel.
        consumeStatusBar(getTopPadding());

        return view;
    }

    @Override
    protected void onLoadFinished() {
        super.onLoadFinished();
        // Sends the page a VKWebAppEvent of type articleWebViewShow, after the base class has
        // finished its own handling of the load.
        webView.evaluateJavascript("window.dispatchEvent(" +
                        "new CustomEvent(\"VKWebAppEvent\", " +
                        "{\"detail\": {\"type\": \"articleWebViewShow\",}}" +
                        "));",
                null);
        onWebViewSetup();
    }

    @Override
    public void consumeStatusBar(int status_h) {
        super.consumeStatusBar(status_h);
        // topInner stays null until onCreateView assigns it, so any earlier call only reaches the
        // base implementation.
        if(topInner != null)
            ((ViewGroup.MarginLayoutParams) topInner.getLayoutParams()).topMargin = status_h;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ownerAvatar.setImageURI(articleAttachment.ownerPhoto);

        // The cast assumes the fragment is hosted by a ContainerActivity. The profile is opened by
        // owner id from the attachment.
        ownerAvatar.setOnClickListener(v -> {
            Fragment fragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putInt("owner_id", articleAttachment.ownerId);
            fragment.setArguments(args);
            ((ContainerActivity) getActivity()).navigate(fragment);
        });
    }

    @Override
    protected boolean isTrustedFragment() {
        return true;
    }

    @Override
    protected boolean showLoader() {
        return true;
    }

    @Override
    public boolean swipeDisabled() {
        return false;
    }

    @Override
    protected boolean useVKUIPadding() {
        return false;
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
