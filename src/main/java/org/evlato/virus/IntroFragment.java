/*
 * Displays one intro slide chosen by a slide number passed in the arguments. Slides 2 to 4 and the
 * default case show a locale-specific image, while slide 5 hides the image and loads a privacy
 * policy page into a WebView. The locale code comes from the app_locale string resource. The slide
 * selection runs in both onCreate and onCreateView, each inflating its own copy of the layout; the
 * copy from onCreateView is the one displayed, and mWebview ends up pointing into it. Fragments
 * must be created through newInstance so that getArguments() is non-null.
 */
package org.evlato.virus;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {

    /**
     * Holds the slide number, 1 to 5 as IntroActivity passes it, despite its name; 0 means none
     * was given.
     */
    private int imageSrcId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View view;
        // getArguments() is null unless arguments were set, so a fragment not built by newInstance
        // throws here.
        this.imageSrcId = this.getArguments().getInt("imageSrcId", 0);
        if (this.imageSrcId == 0) {
            // The substitute is a drawable resource id, not a slide number. Resource ids are far
            // larger than 5, so it falls to the default branch and shows slide 1.
            this.imageSrcId = R.drawable.intro_wopen1;

        }
        // Inflating with a null parent drops the container's layout params; the fragment manager
        // attaches the returned view.
        view = layoutInflater.inflate(R.layout.intro_fragment, null);
        ImageView image = view.findViewById(R.id.intro_image);
        mWebview = view.findViewById(R.id.intro_text);
        // Resolved from resources, not from the "app_locale" preference that IntroActivity reads.
        String appLocale = getResources().getString(R.string.app_locale);
        switch (this.imageSrcId) {
            case 2:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                // "he" and "ar" each get their own image and every other code gets the _en
                // variant. Slides 3, 4 and the default follow the same pattern.
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen2));
                } else if (appLocale.equals("ar")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen2_ar));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen2_en));
                }
                break;
            case 3:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen3));
                } else if (appLocale.equals("ar")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen3_ar));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen3_en));
                }
                break;
            case 4:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen4));
                } else if (appLocale.equals("ar")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen4_ar));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen4_en));
                }
                break;
            // Only the WebView is visible here; loadLegal needs mWebview, which is assigned just
            // above.
            case 5:
                image.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                loadLegal();
                break;
            default:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen1));
                } else if (appLocale.equals("ar")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen1_ar));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen1_en));
                }
                break;

        }
        return view;
    }

    /**
     * Assigned in both onCreate and onCreateView; after onCreateView it refers to the web view
     * inside the displayed layout.
     */
    private WebView mWebview;

    public void loadLegal() {
        // JavaScript is turned on for the loaded policy page.
        mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript
        mWebview.setWebViewClient(new WebViewClient() {

            // Called only on API 23 and above. It forwards to the four-argument overload so that
            // both API paths share one handler.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            // This override belongs to the anonymous class, so load errors on every API level end
            // here and are ignored; the web view keeps whatever it last showed.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called if page loading fails; nothing is done.
            }
        });
        String appLocale = getResources().getString(R.string.app_locale);
        // Chooses the "he", "ar" or English policy page by locale code, and any other code gets
        // the English one.
        if (appLocale.equals("he"))
            mWebview.loadUrl("https://docs.example/app/PrivacyPolicy.html");
        else if (appLocale.equals("ar"))
            mWebview.loadUrl("https://docs.example/app/PrivacyPolicyAR.html");
        else
            mWebview.loadUrl("https://docs.example/app/PrivacyPolicyEN.html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Bundle arguments for fragment are read here.
         */
        this.imageSrcId = this.getArguments().getInt("imageSrcId", 0);
        if (this.imageSrcId == 0) {
            this.imageSrcId = R.drawable.intro_wopen1;

        }
        LayoutInflater layoutInflater = getLayoutInflater();
        View view;
        view = layoutInflater.inflate(R.layout.intro_fragment, null);
        ImageView image = view.findViewById(R.id.intro_image);
        mWebview = view.findViewById(R.id.intro_text);
        String appLocale = getResources().getString(R.string.app_locale);
        // Unlike onCreateView, this copy has no "ar" branch: every code other than "he" gets the
        // English images.
        switch (this.imageSrcId) {
            case 2:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen2));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen2_en));
                }
                break;
            case 3:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen3));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen3_en));
                }
                break;
            case 4:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen4));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen4_en));
                }
                break;
            case 5:
                image.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                // Loads into the web view inflated in this method; onCreateView later calls
                // loadLegal again on its own web view.
                loadLegal();
                break;
            default:
                image.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
                if (appLocale.equals("he")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen1));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.intro_wopen1_en));
                }
                break;

        }
    }

    /**
     *
     * @param imageSrcId : number of the slide to show
     * @return a fragment showing that slide
     */
    public static IntroFragment newInstance(int imageSrcId) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("imageSrcId", imageSrcId);
        // A slide number of 0 leaves the field at its default 0, and onCreate and onCreateView
        // then fall back to slide 1.
        if (imageSrcId != 0) {
            fragment.imageSrcId = imageSrcId;

        }
        // The framework keeps arguments across fragment recreation but not the field, so onCreate
        // re-reads the number from here.
        fragment.setArguments(args);
        return fragment;
    }
}
