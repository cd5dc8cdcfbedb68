/*
 * Shows a series of consent pages, one hidden WebView per registered consent type, and reveals
 * them one at a time. Each WebView gets its own GdprJsInterface, exposed to page script as
 * "GdprSdk". Page script, or the host's native buttons through agree, disagree and later, reports
 * a choice; the choice goes to the OnConsentListener and then the view advances. pageIndex starts
 * at -1, and the first page appears when the first WebView finishes loading. Each advance reports
 * that page's allowed buttons and title, and going past the last page asks the
 * OnCloseWindowListener to close.
 */
package com.ap.gdpr.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ap.gdpr.internal.IRegisteredConsentType;

import java.util.List;

@SuppressLint("ViewConstructor")
public final class AgreementView extends RelativeLayout {
    /**
     * One entry per consent type, in list order; entry i belongs to child view i.
     */
    private GdprJsInterface[] jsInterfaces;
    /**
     * Index of the visible page. It is -1 before the first page is shown and reaches
     * jsInterfaces.length once every page is done.
     */
    private int pageIndex;
    private OnConsentListener onConsentListener;
    private OnNativeButtonVisibilityChangeListener onNativeButtonVisibilityChangeListener;
    private OnCloseWindowListener onCloseWindowListener;

    public interface OnConsentListener {
        void onAgree(IRegisteredConsentType registeredConsentType);
        void onDisagree(IRegisteredConsentType registeredConsentType);
        void onLater(IRegisteredConsentType registeredConsentType);
    }

    public interface OnNativeButtonVisibilityChangeListener {
        void onChangeAgreeButtonVisibility(boolean visible);
        void onChangeDisagreeButtonVisibility(boolean visible);
        void onChangeLaterButtonVisibility(boolean visible);
        void onChangeTitle(String title);
    }

    public interface OnCloseWindowListener {
        void onClose();
    }

    /**
     * The hide flags start true and are read only when the page becomes visible, so a page must
     * hide buttons before it is shown for the change to reach the native buttons.
     */
    private class GdprJsInterface {
        private IRegisteredConsentType registeredConsentType;
        private boolean agreeButtonEnabled;
        private boolean disagreeButtonEnabled;
        private boolean laterButtonEnabled;

        GdprJsInterface(IRegisteredConsentType registeredConsentType) {
            this.registeredConsentType = registeredConsentType;
            this.agreeButtonEnabled = true;
            this.disagreeButtonEnabled = true;
            this.laterButtonEnabled = true;
        }

        IRegisteredConsentType getRegisteredConsentType() {
            return registeredConsentType;
        }

        boolean isAgreeButtonEnabled() {
            return agreeButtonEnabled;
        }

        boolean isDisagreeButtonEnabled() {
            return disagreeButtonEnabled;
        }

        boolean isLaterButtonEnabled() {
            return laterButtonEnabled;
        }

        @JavascriptInterface
        public void hideAgreeNativeButton() {
            this.agreeButtonEnabled = false;
        }

        @JavascriptInterface
        public void hideDisagreeNativeButton() {
            this.disagreeButtonEnabled = false;
        }

        @JavascriptInterface
        public void hideLaterNativeButton() {
            this.laterButtonEnabled = false;
        }

        @JavascriptInterface
        public void agree() {
            if(onConsentListener != null) {
                onConsentListener.onAgree(registeredConsentType);
            }
            moveToNextPage();
        }

        @JavascriptInterface
        public void disagree() {
            if(onConsentListener != null) {
                onConsentListener.onDisagree(registeredConsentType);
            }
            moveToNextPage();
        }

        @JavascriptInterface
        public void later() {
            if(onConsentListener != null) {
                onConsentListener.onLater(registeredConsentType);
            }
            moveToNextPage();
        }

        @JavascriptInterface
        public void close() {
            moveToNextPage();
        }
    }

    public AgreementView(Context context, List<IRegisteredConsentType> registeredConsentTypes) {
        super(context);

        // An empty list creates no WebViews, so no page ever finishes loading and pageIndex stays
        // -1.
        this.jsInterfaces = new GdprJsInterface[registeredConsentTypes.size()];
        for (int i = 0; i < registeredConsentTypes.size(); i++) {
            IRegisteredConsentType registeredConsentType = registeredConsentTypes.get(i);

            GdprJsInterface jsInterface = new GdprJsInterface(registeredConsentType);
            this.jsInterfaces[i] = jsInterface;


            WebView webViewForConsent = new WebView(context);
            webViewForConsent.loadUrl(jsInterface.getRegisteredConsentType().getConsentType().getUrl());
            webViewForConsent.getSettings().setJavaScriptEnabled(true);

            // The bridge is added only above API 16. On older versions a page can be answered only
            // through the native-button methods.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                webViewForConsent.addJavascriptInterface(this.jsInterfaces[i], "GdprSdk");
            }
            final int finalI = i;
            webViewForConsent.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AgreementView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first page's load reveals a page, and only while none is
                            // shown yet, so a reload does not skip ahead. Later pages are shown
                            // when the previous one is answered, whether or not they have loaded.
                            if (finalI == 0 && pageIndex < 0) {
                                moveToNextPage();
                            }
                        }
                    });
                }
            });
            // All pages start hidden. Adding them in order keeps getChildAt(i) equal to page i.
            webViewForConsent.setVisibility(GONE);
            addView(webViewForConsent, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        pageIndex = -1;
    }

    public void setOnConsentListener(OnConsentListener onConsentListener) {
        this.onConsentListener = onConsentListener;
    }

    public void setOnNativeButtonVisibilityChangeListener(OnNativeButtonVisibilityChangeListener onNativeButtonVisibilityChangeListener) {
        this.onNativeButtonVisibilityChangeListener = onNativeButtonVisibilityChangeListener;
    }

    public void setOnCloseWindowListener(OnCloseWindowListener onCloseWindowListener) {
        this.onCloseWindowListener = onCloseWindowListener;
    }

    /**
     * Native-button entry points. They are ignored before the first page and after the last, and
     * otherwise act as if the current page's script had made the choice.
     */
    public void agree() {
        if (pageIndex < 0 || pageIndex >= jsInterfaces.length) {
            return;
        }
        jsInterfaces[pageIndex].agree();
    }

    public void disagree() {
        if (pageIndex < 0 || pageIndex >= jsInterfaces.length) {
            return;
        }
        jsInterfaces[pageIndex].disagree();
    }

    public void later() {
        if (pageIndex < 0 || pageIndex >= jsInterfaces.length) {
            return;
        }
        jsInterfaces[pageIndex].later();
    }

    /**
     * Requests close directly, without recording a choice for the remaining pages.
     */
    public void close() {
        performCloseWindow();
    }

    private void moveToNextPage() {
        // This is posted to the view's thread because it is reached from JavaScript bridge calls,
        // which arrive off the UI thread, and it changes views.
        post(new Runnable() {
            @Override
            public void run() {
                // Trace with 2 pages: the first call shows page 0 and sets index 0. An answer
                // shows page 1, hides page 0 and sets index 1. Another answer finds no page 2,
                // requests close, hides page 1 and sets index 2.
                int newPage = pageIndex + 1;
                if (newPage < jsInterfaces.length) {
                    WebView webView = (WebView) getChildAt(newPage);
                    webView.setVisibility(VISIBLE);

                    if (onNativeButtonVisibilityChangeListener != null) {
                        onNativeButtonVisibilityChangeListener.onChangeAgreeButtonVisibility(jsInterfaces[newPage].isAgreeButtonEnabled());
                        onNativeButtonVisibilityChangeListener.onChangeDisagreeButtonVisibility(jsInterfaces[newPage].isDisagreeButtonEnabled());
                        onNativeButtonVisibilityChangeListener.onChangeLaterButtonVisibility(jsInterfaces[newPage].isLaterButtonEnabled());
                        onNativeButtonVisibilityChangeListener.onChangeTitle(webView.getTitle());
                    }
                } else {
                    performCloseWindow();
                }
                // Once pageIndex equals length, a further call requests close twice and leaves
                // pageIndex unchanged.
                if (pageIndex >= 0) {
                    if (pageIndex >= jsInterfaces.length) {
                        performCloseWindow();
                        return;
                    }
                    getChildAt(pageIndex).setVisibility(GONE);
                }
                pageIndex++;
            }
        });

    }

    private void performCloseWindow() {
        if (onCloseWindowListener != null) {
            onCloseWindowListener.onClose();
        }
    }
}
