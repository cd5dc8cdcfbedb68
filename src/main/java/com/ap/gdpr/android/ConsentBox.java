/*
 * Wraps AgreementView in an AlertDialog whose positive, negative and neutral buttons act as the
 * native agree, disagree and later buttons. The consent list is read when the box is built and
 * again on the single delayed retry. show() builds the dialog and wires the view's
 * button-visibility and close callbacks to it. On show, all three buttons are hidden and get new
 * click handlers; the view then sets their visibility page by page and dismisses the dialog after
 * its last page. By default, agree and disagree are stored through AirpushGdpr.setUserConsent with
 * the current time.
 */
package com.ap.gdpr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ap.gdpr.AirpushGdpr;
import com.ap.gdpr.internal.IRegisteredConsentType;

import java.util.List;

/**
 * This class will used for control agreement view.
 * The class doesn't prevent possibility of use in own UI. You can use it in own UI how it needed.
 * {@code AirpushGdpr.getListOfConsentsForShowing()} will use in own UI for getting list of consent to showing set of additional operation for determine agreements.
 * Current class using AirPush methods for own UI over agreement consent.
 */
public final class ConsentBox {
    /**
     * Records agree and disagree with the current time; later records nothing, so that consent
     * keeps whatever status it already had.
     */
    public final static AgreementView.OnConsentListener DEFAULT_CONSENT_LISTENER = new DefaultConsentListener();

    private Activity activity;
    private String agreeButtonText = "Agree";
    private String disagreeButtonText = "Disagree";
    private String laterButtonText = "Later";

    private List<IRegisteredConsentType> listOfConsentsForShowing;
    private AlertDialog dialog;
    private AgreementView agreementView;
    /**
     * When false, the neutral button stays hidden on every page, whatever the page allows.
     */
    private boolean enableLaterButton = false;

    private AgreementView.OnNativeButtonVisibilityChangeListener buttonsAndTitleListener = new ButtonsAndTitleListener();
    private DialogInterface.OnShowListener dialogInitializer = new DialogInitializer();
    private AgreementView.OnCloseWindowListener dialogCloser = new DialogCloser();

    private DialogInterface.OnShowListener onShowListener = null;
    private DialogInterface.OnDismissListener onDismissListener = null;

    private AgreementView.OnConsentListener onConsentListener = DEFAULT_CONSENT_LISTENER;

    /**
     * Static, so the delayed retry in show() happens at most once per process across all
     * ConsentBox instances.
     */
    private static boolean retryHit = false;

    public ConsentBox(Activity activity) {
        this.activity = activity;
        // The list is read right away, so AirpushGdpr.init must have run before construction, or
        // this throws NullPointerException.
        listOfConsentsForShowing = AirpushGdpr.getListOfConsentsForShowing();
    }

    /**
     * Set custom text of agree button
     * @param agreeButtonText new text
     */
    public void setAgreeButtonText(String agreeButtonText) {
        if(agreeButtonText == null) {
            throw new IllegalArgumentException("Text shouldn't be as null");
        }

        this.agreeButtonText = agreeButtonText;
    }

    /**
     * Set custom text of disagree button
     * @param disagreeButtonText new text
     */
    public void setDisagreeButtonText(String disagreeButtonText) {
        if(disagreeButtonText == null) {
            throw new IllegalArgumentException("Text shouldn't be as null");
        }

        this.disagreeButtonText = disagreeButtonText;
    }

    /**
     * Set custom text of 'later' button
     * @param laterButtonText new text
     */
    public void setLaterButtonText(String laterButtonText) {
        if(laterButtonText == null) {
            throw new IllegalArgumentException("Text shouldn't be as null");
        }

        this.laterButtonText = laterButtonText;
    }

    /**
     * Change visibility of 'later' button
     * @param enableLaterButton state of this button, for disabling it needed use false value.
     */
    public void setEnableLaterButton(boolean enableLaterButton) {
        this.enableLaterButton = enableLaterButton;
    }

    /**
     * Set on show listener. It using as {@link AlertDialog.Builder#create()} dialog show listener.
     * @param onShowListener listener called after the dialog is shown
     */
    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    /**
     * Set on dismiss listener. It using as {@link AlertDialog.Builder#create()} dialog dismiss listener.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Sets custom listener for listen action of the user, when he had one of the possible action with consent forms.
     * @param onConsentListener custom listener for {@link AgreementView#setOnConsentListener(AgreementView.OnConsentListener)} method
     */
    public void setOnConsentListener(AgreementView.OnConsentListener onConsentListener) {
        this.onConsentListener = onConsentListener;
    }

    public void show() {
        // A box shows at most one dialog, because this field is never cleared, even after
        // dismissal.
        if(dialog != null) {
            return;
        }

        // With nothing to show, this retries once after 5000 ms on the main thread with a freshly
        // read list, unless the activity is finishing. If the retry is already used, the call just
        // returns.
        if (listOfConsentsForShowing.size() == 0) {
            if(!retryHit) {
                retryHit = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        listOfConsentsForShowing = AirpushGdpr.getListOfConsentsForShowing();
                        show();
                    }
                }, 5000);
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        agreementView = new AgreementView(activity, listOfConsentsForShowing);
        agreementView.setOnConsentListener(onConsentListener);
        // The null listeners are replaced in DialogInitializer. Click handlers set directly on the
        // buttons keep a click from auto-dismissing the dialog, so only the view's close callback
        // dismisses it.
        builder.setView(agreementView)
                .setPositiveButton(agreeButtonText, null)
                .setNegativeButton(disagreeButtonText, null)
                .setNeutralButton(laterButtonText, null);
        dialog = builder.create();
        // These listeners reference the dialog field, which is assigned just above.
        agreementView.setOnNativeButtonVisibilityChangeListener(buttonsAndTitleListener);
        agreementView.setOnCloseWindowListener(dialogCloser);
        dialog.setOnShowListener(dialogInitializer);
        // The caller's listener may be null.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    /**
     * AgreementView calls these each time it shows a page, after DialogInitializer has hidden all
     * buttons.
     */
    private final class ButtonsAndTitleListener implements AgreementView.OnNativeButtonVisibilityChangeListener {
        @Override
        public void onChangeAgreeButtonVisibility(boolean visible) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(visible?View.VISIBLE:View.GONE);
            hidePanelIfAllButtonsGone();
        }

        @Override
        public void onChangeDisagreeButtonVisibility(boolean visible) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(visible?View.VISIBLE:View.GONE);
            hidePanelIfAllButtonsGone();
        }

        @Override
        public void onChangeLaterButtonVisibility(boolean visible) {
            // When later is disabled, the neutral button stays as DialogInitializer left it:
            // hidden.
            if(enableLaterButton) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(visible?View.VISIBLE:View.GONE);
            }
            hidePanelIfAllButtonsGone();
        }

        @Override
        public void onChangeTitle(String title) {}

        /**
         * Hides the button bar when all three buttons are gone, so the dialog leaves no empty
         * strip, and shows the bar again otherwise.
         */
        private void hidePanelIfAllButtonsGone() {
            Button agreeButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button disagreeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button laterButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            if(agreeButton.getVisibility() == View.GONE && disagreeButton.getVisibility() == View.GONE && laterButton.getVisibility() == View.GONE) {
                setVisibilityIfItIsPanel((View)agreeButton.getParent(), View.GONE);
            } else {
                setVisibilityIfItIsPanel((View)agreeButton.getParent(), View.VISIBLE);
            }
        }

        /**
         * Climbs while each parent holds only this one child, then sets the visibility of the
         * highest such view. For example, if the button row is the only child of B, and B's parent
         * also holds the content, B is hidden. A view with no parent is left alone.
         */
        private void setVisibilityIfItIsPanel(View view, int visibility) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null) {
                if (parent.getChildCount() != 1) {
                    view.setVisibility(visibility);
                } else {
                    setVisibilityIfItIsPanel(parent, visibility);
                }
            }
        }
    }

    private final class DialogInitializer implements DialogInterface.OnShowListener {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // getButton returns the buttons here because the dialog is already showing.
            Button agreeButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button disagreeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button laterButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            // All buttons start hidden and the view reveals the allowed ones when a page appears,
            // so nothing is clickable before then.
            agreeButton.setVisibility(View.GONE);
            disagreeButton.setVisibility(View.GONE);
            laterButton.setVisibility(View.GONE);

            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreementView.agree();
                }
            });

            disagreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreementView.disagree();
                }
            });

            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreementView.later();
                }
            });

            // The caller's listener runs after this setup.
            if(onShowListener != null) {
                onShowListener.onShow(dialogInterface);
            }
        }
    }

    private final class DialogCloser implements AgreementView.OnCloseWindowListener {
        @Override
        public void onClose() {
            // The dialog field is kept, so later calls to show() on this box do nothing.
            dialog.dismiss();
        }
    }

    private static final class DefaultConsentListener implements AgreementView.OnConsentListener {
        @Override
        public void onAgree(IRegisteredConsentType registeredConsentType) {
            AirpushGdpr.setUserConsent(registeredConsentType, System.currentTimeMillis(), true);
        }

        @Override
        public void onDisagree(IRegisteredConsentType registeredConsentType) {
            AirpushGdpr.setUserConsent(registeredConsentType, System.currentTimeMillis(), false);
        }

        @Override
        public void onLater(IRegisteredConsentType registeredConsentType) {
        }
    }
}
