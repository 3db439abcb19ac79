/*
 * Builds a modal dialog entirely in code, in one of three layouts chosen by dialogType: a purchase
 * confirmation with an optional remotely loaded icon and a price, a four-field PIN entry fed from
 * the soft keyboard, or a generic scrolling message. Callers set texts, icons and listeners
 * through the setters and then call build(), which fills in default button labels for the type and
 * calls constructHoloDialog to assemble a title panel, a content panel and an optional button
 * panel. The back key and cancel both route to the negative listener. PIN digits arrive through
 * PinLayout's input connection, which fills the EditTexts with ids 1 to 4 in order; filling the
 * fourth triggers the positive listener, and getPinDialogValue reads the digits back by those ids.
 * A static progress-dialog helper and a permissions list adapter sorted by protection weight are
 * also defined here.
 */
package com.quabelia.psgn.server.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quabelia.psgn.server.PSGNServerUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

/**
 * Extends Dialog so that showing, dismissing, window control and findViewById come from the
 * platform; all configuration is held in fields that must be set before build() runs.
 */
public class PSGNPurchaseDialog
    extends Dialog
{
    public static final int Theme_Holo_Light_Dialog = android.R.style.Theme_Holo_Light_Dialog;

    /**
     * Passed as the theme argument to ProgressDialog in showProgressDialog on API 11 and above.
     */
    public static final int THEME_HOLO_LIGHT = 3;

    /**
     * Values for dialogType; build() acts only on these three, and constructHoloDialog treats
     * anything other than PURCHASE or ENTER_PIN as the generic layout.
     */
    public static final int ENTER_PIN = 1;
    public static final int PURCHASE = 2;
    public static final int GENERIC = 7;

    public static final int TYPE_NUMBER_VARIATION_PASSWORD = 0x00000010;

    private static final int COLOR_BLACK = 0xff000000;
    private static final int COLOR_WHITE = 0xffffffff;

    /**
     * Selects both the defaults applied in build() and the content builder used in
     * constructHoloDialog.
     */
    private int dialogType;

    private View.OnClickListener positiveListener;
    /**
     * Called with a null view from the back key and the cancel handler, with no null check, so it
     * must be set before the dialog can be dismissed that way.
     */
    private View.OnClickListener negativeListener;
    private String titleText;
    private String smallTitleText;
    /**
     * Main body text; the purchase and PIN layouts parse it as HTML, the generic layout shows it
     * as plain text.
     */
    private String productText;
    private String priceText;
    /**
     * Shown above the content only when non-null and non-empty, by addPurchaseMessages.
     */
    private String errorMessage;
    private String verifyPin;
    /**
     * A button is created for each of positiveText and negativeText only when it is non-null, and
     * the whole button panel is left out when both are null.
     */
    private String positiveText;
    private String negativeText;
    private String inputText;
    private String altInputText;
    /**
     * Only the initial state of the PIN checkbox; the live state is read back through
     * isPinDialogChecked.
     */
    private boolean checked;
    /**
     * When true, the generic layout draws its message at tinyTextSize instead of smallTextSize.
     */
    private boolean smallText;
    /**
     * Read only by the ENTER_PIN layout, which adds the checkbox with id 6 when this is set.
     */
    private boolean showCheckbox;
    /**
     * When non-empty, the purchase layout loads this image on a background thread and shows a
     * spinner until it arrives.
     */
    private String iconURL;

    /**
     * Applied to the purchase and generic message texts; purchaseDialog switches it to LEFT, while
     * the PIN message is always centred.
     */
    private int messageGravity = Gravity.CENTER;

    /**
     * Zero means no icon; constructGenericContents and constructPinContents add the image only for
     * a non-zero id.
     */
    private int messageIconResourceId;
    private int iconResourceId;

    /**
     * Pixel sizes derived once in the constructor from dp values, so the layout scales with screen
     * density.
     */
    private int smallMargin;
    private int largeMargin;
    private int hugeMargin;
    private int buttonHeight;
    private int titleHeight;
    /**
     * Passed straight to TextView.setTextSize(float), which treats the number as scaled pixels, so
     * these need no dp conversion.
     */
    private int tinyTextSize;
    private int smallTextSize;
    private int mediumTextSize;
    private int largeTextSize;
    private int pinNumberWidth;
    private int pinNumberHeight;

    /**
     * View ids looked up by getInputValue and getAltInputValue.
     */
    private static final int INPUT_TEXT = 100;
    private static final int ALT_INPUT = 101;

    public PSGNPurchaseDialog(
        Activity activity,
        int dialogType,
        View.OnClickListener positiveListener,
        View.OnClickListener negativeListener
    ) {
        // if we are running 2.x, then just theme the dialog frame
        super(activity, Build.VERSION.SDK_INT < 11 ? android.R.style.Theme_Dialog : android.R.style.Theme_Holo_Light_Dialog);
        // Must precede setContentView, which happens later in constructHoloDialog; the platform
        // title bar is dropped because constructGenericTitle draws its own title.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.dialogType = dialogType;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;

        // Attach a cancel listener to run the negative listener
        // on the cancel event (device back button press, etc).
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Passes null as the clicked view, so a negative listener must not depend on its
                // view argument.
                PSGNPurchaseDialog.this.getNegativeListener().onClick(null);
            }
        });

        Resources r = activity.getResources();
        DisplayMetrics m = r.getDisplayMetrics();

        // applyDimension multiplies by the display density and the cast truncates; for example 8
        // dp at density 1.5 gives 12 px, and 53 dp at 1.5 gives 79.5, stored as 79.
        smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, m);
        largeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, m);
        hugeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, m);

        buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, m);
        titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, m);

        tinyTextSize = 10;
        smallTextSize = 14;
        mediumTextSize = 18;
        largeTextSize = 22;

        // Minimum size of each PIN field, applied in constructPinContents.
        pinNumberWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, m);
        pinNumberHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, m);
    }

    /**
     * Replaces the default back handling, which would cancel the dialog; because the superclass is
     * not called, the dialog is not dismissed here and the negative listener must close it if
     * needed.
     */
    @Override
    public void onBackPressed()
    {
        getNegativeListener().onClick(null);
    }

    /**
     * Call after all setters and before show(); each branch may overwrite a button label before
     * the views are built, and an unknown dialogType leaves the dialog without a content view.
     */
    public void build() {
        switch (dialogType) {
        case ENTER_PIN:
            submitPinDialog();
            break;
        case GENERIC:
            genericDialog();
            break;
        case PURCHASE:
            purchaseDialog();
            break;
        }
    }

    /**
     * The PIN layout keeps whatever button labels the caller set, including none.
     */
    private void submitPinDialog() {
        constructHoloDialog();
    }

    private void purchaseDialog() {
        // Overrides any positive label set earlier by the caller; the negative label is left as
        // the caller set it.
        setPositiveText("Yes, I Agree");

        this.setMessageGravity(Gravity.LEFT);

        constructHoloDialog();
    }

    private void genericDialog() {
        // Overrides any negative label set earlier; a positive button still appears if the caller
        // set positiveText.
        setNegativeText("OK");

        constructHoloDialog();
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public View.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public View.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    public void setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getProductText() {
        return productText;
    }

    public void setProductText(String productText) {
        this.productText = productText;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * Stacks the title, content and button panels vertically and installs them as the content
     * view; calling it directly skips the per-type defaults that build() applies.
     */
    public void constructHoloDialog()
    {
        LinearLayout parentPanel = new LinearLayout(getContext());
        LinearLayout.LayoutParams parentPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentPanel.setOrientation(LinearLayout.VERTICAL);


        // Top panel

        LinearLayout topPanel = new LinearLayout(getContext());
        LinearLayout.LayoutParams topPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topPanel.setBackgroundColor(0xFFE6F1F7);
        topPanel.setOrientation(LinearLayout.VERTICAL);

        constructGenericTitle(topPanel);

        parentPanel.addView(topPanel, topPanelParams);


        // Content panel

        LinearLayout contentPanel = new LinearLayout(getContext());
        // Zero height with weight 1 lets the content panel take the vertical space left between
        // the title and the buttons, while the minimum height keeps it at least titleHeight tall.
        LinearLayout.LayoutParams contentPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        contentPanelParams.weight = 1f;
        contentPanel.setBackgroundColor(COLOR_WHITE);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        contentPanel.setMinimumHeight(titleHeight);

        switch (dialogType) {
        case PSGNPurchaseDialog.PURCHASE:
            constructPurchaseContents(contentPanel);
            // The purchase layout has no text entry, so the soft keyboard is kept hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            break;

        case PSGNPurchaseDialog.ENTER_PIN:
            constructPinContents(contentPanel, true);
            // isPinDialogChecked looks up this checkbox by id, so it can only be used when
            // showCheckbox was set before building.
            if (showCheckbox) {
                constructPinCheckbox(contentPanel);
            }
            // PinLayout receives digits only through the soft keyboard's input connection, so the
            // keyboard is forced visible for the PIN layout.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            break;

        default:
            constructGenericContents(contentPanel);
            break;
        }

        parentPanel.addView(contentPanel, contentPanelParams);


        // The panel exists only when at least one button label is set.
        if (getPositiveText() != null || getNegativeText() != null) {

            // Button panel

            LinearLayout buttonPanel = new LinearLayout(getContext());
            LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            buttonPanel.setMinimumHeight(buttonHeight);
            // No top padding, because each button adds its own top margin in makeButton.
            buttonPanel.setPadding(largeMargin, 0, largeMargin, largeMargin);
            buttonPanel.setBackgroundColor(0xFFE6F1F7);
            buttonPanel.setOrientation(LinearLayout.VERTICAL);

            constructGenericButtons(buttonPanel);

            parentPanel.addView(buttonPanel, buttonPanelParams);

        }

        // On older releases the frame background is supplied explicitly to match the plain
        // Theme_Dialog chosen in the constructor.
        if (Build.VERSION.SDK_INT < 11) {
            getWindow().setBackgroundDrawableResource(android.R.drawable.alert_light_frame);
        }

        setContentView(parentPanel, parentPanelParams);
    }

    /**
     * Builds a horizontal row holding an optional resource icon followed by a vertical stack of
     * the title and an optional smaller subtitle.
     */
    private void constructGenericTitle(LinearLayout topPanel) {
        LinearLayout titleTemplate = new LinearLayout(getContext());
        LinearLayout.LayoutParams titleTemplateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTemplate.setOrientation(LinearLayout.HORIZONTAL);
        titleTemplate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleTemplate.setMinimumHeight(titleHeight);
        titleTemplateParams.setMargins(largeMargin, 0, largeMargin, 0);

        if (getIconResourceId() != 0) {
            ImageView icon = new ImageView(getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            icon.setPadding(0, 0, smallMargin, 0);
            icon.setImageResource(getIconResourceId());
            titleTemplate.addView(icon, iconParams);
        }

        LinearLayout titles = new LinearLayout(getContext());
        LinearLayout.LayoutParams titlesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titles.setOrientation(LinearLayout.VERTICAL);

        TextView alertTitle = new TextView(getContext());
        LinearLayout.LayoutParams alertTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alertTitle.setGravity(Gravity.CENTER);
        alertTitle.setText(getTitleText());
        alertTitle.setTextColor(0xFF239EE4);
        alertTitle.setTextSize(largeTextSize);
        titles.addView(alertTitle, alertTitleParams);



        // The subtitle view is added only for non-empty text, so an empty subtitle takes no space.
        if (getSmallTitleText() != null && getSmallTitleText().length() > 0) {

            TextView smallTitle = new TextView(getContext());
            LinearLayout.LayoutParams smallTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            smallTitle.setGravity(Gravity.CENTER);
            smallTitle.setText(getSmallTitleText());
            smallTitle.setTextColor(0xFF239EE4);
            smallTitle.setTextSize(mediumTextSize);
            titles.addView(smallTitle, smallTitleParams);
        }

        titleTemplate.addView(titles, titlesParams);
        topPanel.addView(titleTemplate, titleTemplateParams);
    }

    /**
     * Positive is added before negative, and the panel is vertical, so the positive button always
     * sits above the negative one.
     */
    private void constructGenericButtons(LinearLayout buttonPanel) {
        if (getPositiveText() != null) {
            makeButton(buttonPanel, getPositiveText(), getPositiveListener());
        }

        if (getNegativeText() != null) {
            makeButton(buttonPanel, getNegativeText(), getNegativeListener());
        }
    }

    /**
     * Each button fills the panel width and gets its own top margin of hugeMargin, which also
     * separates two stacked buttons.
     */
    private void makeButton(LinearLayout buttonPanel, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, hugeMargin, 0, 0);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.weight = 1;
        button.setSingleLine();
        button.setTextSize(smallTextSize);
        button.setMinHeight(buttonHeight);
        button.setText(text);
        button.setTypeface(null, Typeface.BOLD);
        button.setOnClickListener(listener);

        // StateListDrawable uses the first state set that matches, so the pressed entry must come
        // before the empty set, which matches every state and acts as the default.
        StateListDrawable buttonBackground = new StateListDrawable();
        // Same colour as the default entry but with a lower alpha byte, so a pressed button draws
        // slightly translucent.
        buttonBackground.addState(new int[]{ android.R.attr.state_pressed }, new RoundDrawable(0xCC239EE4));
        buttonBackground.addState(new int[]{ }, new RoundDrawable(0xFF239EE4));

        button.setBackgroundDrawable(buttonBackground);
        button.setTextColor(COLOR_WHITE);

        buttonPanel.addView(button, buttonParams);
    }

    /**
     * Adds the error message first, then a horizontal row of optional icon and spinner, the
     * product text and an optional price, all inside one vertical container.
     */
    private void constructPurchaseContents(LinearLayout contentPanel) {
        LinearLayout messages = new LinearLayout(getContext());
        LinearLayout.LayoutParams messagesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messages.setOrientation(LinearLayout.VERTICAL);

        addPurchaseMessages(messages);

        LinearLayout purchaseInfoLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams purchaseInfoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        purchaseInfoLayout.setPadding(largeMargin, largeMargin, largeMargin, largeMargin);
        purchaseInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        purchaseInfoLayout.setGravity(Gravity.CENTER_VERTICAL);

        if (getIconURL() != null && getIconURL().length() > 0) {
            // The spinner and the icon share the same slot and layout params; the icon starts GONE
            // so only the spinner shows while the image loads.
            final ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
            progress.setIndeterminate(true);

            final ImageView icon = new ImageView(getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(titleHeight, titleHeight);
            iconParams.setMargins(0, 0, smallMargin, 0);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setVisibility(View.GONE);

            // doInBackground runs off the UI thread to fetch the bitmap, and onPostExecute runs on
            // the UI thread; the bitmap is shown only if it is non-null and the dialog is still
            // showing, and the spinner is hidden in every case, so a failed load leaves the slot
            // empty.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    return PSGNServerUtils.getImageBitmap(params[0]);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null && PSGNPurchaseDialog.this.isShowing()) {
                        icon.setImageBitmap(result);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.GONE);
                    }

                    progress.setVisibility(View.GONE);
                }
            }.execute(getIconURL());

            purchaseInfoLayout.addView(icon, iconParams);
            purchaseInfoLayout.addView(progress, iconParams);
        }

        TextView message = new TextView(getContext());
        // Zero width with weight 1 gives the product text all horizontal space the icon and price
        // leave, so the price keeps its natural width at the right edge.
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.weight = 1;
        message.setText(Html.fromHtml(getProductText()));
        message.setTextColor(0xFF3A5569);
        message.setTextSize(smallTextSize);
        message.setGravity(getMessageGravity());
        purchaseInfoLayout.addView(message, messageParams);

        // Comparing to the empty string ignoring case is just an emptiness check; a null or empty
        // price adds no view.
        if (getPriceText() != null && !getPriceText().equalsIgnoreCase("")) {
            TextView priceMessage = new TextView(getContext());
            LinearLayout.LayoutParams priceMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            priceMessageParams.leftMargin = smallMargin;
            priceMessageParams.rightMargin = smallMargin;
            priceMessage.setText(Html.fromHtml(getPriceText()));
            priceMessage.setGravity(getMessageGravity());
            priceMessage.setTextColor(0xFF239EE4);
            priceMessage.setTextSize(smallTextSize);
            purchaseInfoLayout.addView(priceMessage, priceMessageParams);
        }

        messages.addView(purchaseInfoLayout, purchaseInfoLayoutParams);
        contentPanel.addView(messages, messagesParams);
    }

    /**
     * Adds the error message, then an optional centred resource icon, then the product text in a
     * ScrollView so long plain-text messages can scroll.
     */
    private void constructGenericContents(LinearLayout contentPanel) {
        addPurchaseMessages(contentPanel);

        if (getMessageIconResourceId() != 0) {
            ImageView messageIcon = new ImageView(getContext());
            LinearLayout.LayoutParams messageIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageIconParams.gravity = Gravity.CENTER_HORIZONTAL;
            messageIconParams.setMargins(0, largeMargin, 0, 0);
            messageIcon.setImageResource(getMessageIconResourceId());
            contentPanel.addView(messageIcon, messageIconParams);
        }

        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setClipToPadding(false);

        TextView message = new TextView(getContext());
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        message.setPadding(largeMargin, largeMargin, largeMargin, largeMargin);
        message.setText(getProductText());
        message.setTextColor(0xFF3A5569);
        message.setTextSize(smallTextSize);
        // Overrides the size set on the line above, choosing 10 or 14 sp from smallText.
        message.setTextSize(isSmallText() ? tinyTextSize : smallTextSize);
        message.setGravity(getMessageGravity());
        scrollView.addView(message, messageParams);

        contentPanel.addView(scrollView, scrollViewParams);
    }

    /**
     * Lays out an optional icon, the error message, the scrolling HTML message and a PinLayout row
     * of four masked fields; autoSubmit controls whether filling the last field fires the positive
     * listener.
     */
    private void constructPinContents(LinearLayout contentPanel, final boolean autoSubmit) {
        if (getMessageIconResourceId() != 0) {
            ImageView messageIcon = new ImageView(getContext());
            LinearLayout.LayoutParams messageIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageIconParams.gravity = Gravity.CENTER_HORIZONTAL;
            messageIconParams.setMargins(0, smallMargin, 0, 0);
            messageIcon.setImageResource(getMessageIconResourceId());
            contentPanel.addView(messageIcon, messageIconParams);
        }

        addPurchaseMessages(contentPanel);

        ScrollView messageContainer = new ScrollView(getContext());
        // Zero height with weight 1 lets the message scroll region shrink when space is short, so
        // the PIN row below stays visible.
        LinearLayout.LayoutParams messageContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        messageContainerParams.weight = 1;

        TextView message = new TextView(getContext());
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        message.setPadding(largeMargin, smallMargin, largeMargin, 0);
        message.setText(Html.fromHtml(getProductText()));
        message.setTextColor(0xFF3A5569);
        message.setTextSize(smallTextSize);
        message.setGravity(Gravity.CENTER);
        messageContainer.addView(message, messageParams);

        contentPanel.addView(messageContainer, messageContainerParams);

        PinLayout pinPanel = new PinLayout(getContext());
        LinearLayout.LayoutParams pinPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pinPanelParams.gravity = Gravity.CENTER_HORIZONTAL;
        pinPanelParams.setMargins(0, smallMargin, 0, largeMargin);
        pinPanel.setOrientation(LinearLayout.HORIZONTAL);
        // PinLayout is focusable in touch mode and takes focus so that the soft keyboard connects
        // to it, not to the individual fields, which are made non-focusable below.
        pinPanel.requestFocus();

        // Creates fields with ids 1 to 4; getPinDialogValue reads exactly these ids and the
        // watcher detects the last field by the absence of id + 1, so changing the count needs
        // both updated.
        for (int i = 0; i < 4; i++) {
            final int id = i + 1;
            final EditText pin = new EditText(getContext());
            pin.setSingleLine();
            // The password variation masks each entered digit.
            pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pin.setMinimumWidth(pinNumberWidth);
            pin.setMinimumHeight(pinNumberHeight);
            pin.setGravity(Gravity.CENTER);
            pin.setTextSize(largeTextSize);
            pin.setTextColor(0xFF5B5B5B);
            pin.setTypeface(null, Typeface.BOLD);
            pin.setId(id);
            // Non-focusable so keys and taps reach PinLayout, which writes text into the fields
            // programmatically.
            pin.setFocusable(false);
            pin.setLongClickable(false);
            // Only the first field starts selected, and the background state list draws the
            // selected field with its highlight.
            pin.setSelected(i == 0);
            pin.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Submit once the last field has been filled
                    if (s.length() > 0) {
                        // findViewById searches the whole dialog; only field 4 finds no view with
                        // the next id, since the checkbox uses id 6, not 5. Example: the fourth
                        // digit makes PinLayout.append set text on id 4, this lookup of id 5
                        // returns null and positiveListener.onClick runs with that field as the
                        // view.
                        EditText next = (EditText)PSGNPurchaseDialog.this.findViewById(id + 1);
                        if (next == null && autoSubmit) {
                            positiveListener.onClick(pin);
                        }
                    }
                }
            });

            // The unselected look passes zero as the selection colour, so EditDrawable skips its
            // outer ring; the selected look adds the ring colour.
            Drawable editRect = new EditDrawable(0xFFD5D5D5, 0xFFB5B5B5, 0);
            Drawable editPressedRect = new EditDrawable(COLOR_WHITE, 0xFFD9D9D9, 0xFF36BCE3);

            StateListDrawable roundBackground = new StateListDrawable();
            // The selected entry must precede the empty set, which matches every state.
            roundBackground.addState(new int[]{ android.R.attr.state_selected }, editPressedRect);
            roundBackground.addState(new int[]{ }, editRect);

            pin.setBackgroundDrawable(roundBackground);
            LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pinParams.setMargins(smallMargin, 0, smallMargin, 0);
            pinPanel.addView(pin, pinParams);
        }

        contentPanel.addView(pinPanel, pinPanelParams);
    }

    private void constructPinCheckbox(LinearLayout contentPanel) {
        CheckBox checkboxAgain = new CheckBox(getContext());
        LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Id 6 is the one isPinDialogChecked looks up.
        checkboxAgain.setId(6);
        checkboxAgain.setText("Never ask for my key again");
        checkboxAgain.setTextColor(0xFF777777);
        checkboxAgain.setTextSize(smallTextSize);
        checkboxAgain.setChecked(checked);
        checkboxParams.setMargins(largeMargin, smallMargin, largeMargin, largeMargin);
        contentPanel.addView(checkboxAgain, checkboxParams);
    }

    /**
     * Fills its bounds with a rounded rectangle of one fixed colour, with a corner radius of 4 px,
     * and ignores alpha and colour filters.
     */
    static public class RoundDrawable
        extends Drawable
    {
        int color;
        RectF rect = new RectF();
        Paint paint = new Paint();

        public RoundDrawable(int color) {
            this.color = color;
        }

        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public void setAlpha(int alpha) { }
        @Override public int getOpacity() { return 0; }

        @Override
        public void draw(Canvas canvas) {
            paint.setAntiAlias(true);

            paint.setColor(color);
            // Bounds are re-read on each draw so the shape follows the button's current size.
            rect.set(getBounds());
            canvas.drawRoundRect(rect, 4, 4, paint);
        }
    }

    /**
     * Draws up to three layers: an optional ring across the full bounds, a border band near the
     * top, then the body inset by 4 px on the sides and bottom and 8 px on top, so a strip of the
     * band shows above the body.
     */
    public static class EditDrawable
        extends Drawable
    {
        int color;
        int borderColor;
        int selectionColor;

        RectF rect = new RectF();
        Paint paint = new Paint();

        public EditDrawable(int color, int borderColor, int selectionColor) {
            this.color = color;
            this.borderColor = borderColor;
            this.selectionColor = selectionColor;
        }

        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public void setAlpha(int alpha) { }
        @Override public int getOpacity() { return 0; }

        @Override
        public void draw(Canvas canvas) {
            paint.setAntiAlias(true);

            // A selection colour of zero means no ring is drawn.
            if (selectionColor != 0) {
                paint.setColor(selectionColor);
                rect.set(getBounds());
                canvas.drawRoundRect(rect, 8, 8, paint);
            }

            // The style and colour are set on each draw because the same Paint is reused across
            // layers and draws.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(borderColor);
            rect.set(getBounds());
            rect.left += 4;
            rect.right -= 4;
            rect.top += 4;
            rect.bottom -= 4;
            // Halves the absolute bottom coordinate rather than the height; with bounds from 0 to
            // 100, the band spans 4 to 48, and the body drawn next starts at 8, so only the strip
            // from 4 to 8 stays visible.
            rect.bottom /= 2;
            canvas.drawRoundRect(rect, 4, 4, paint);

            paint.setColor(color);
            rect.set(getBounds());
            rect.left += 4;
            rect.right -= 4;
            rect.top += 8;
            rect.bottom -= 4;
            canvas.drawRoundRect(rect, 4, 4, paint);
        }
    }

    /**
     * Shared by all three content builders; it adds a centred error line only when errorMessage is
     * non-null and non-empty, so each caller's placement decides whether the error comes before or
     * after the icon.
     */
    private void addPurchaseMessages(LinearLayout contentPanel) {
        if (getErrorMessage() != null && !getErrorMessage().equalsIgnoreCase("")) {
            TextView errorMessage = new TextView(getContext());
            LinearLayout.LayoutParams errorMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            errorMessage.setPadding(largeMargin, smallMargin, largeMargin, 0);
            errorMessage.setText(getErrorMessage());
            errorMessage.setGravity(Gravity.CENTER_HORIZONTAL);
            errorMessage.setTextColor(0xFFFB0202);
            errorMessage.setTextSize(mediumTextSize);
            contentPanel.addView(errorMessage, errorMessageParams);
        }
    }

    public int getMessageGravity() {
        return messageGravity;
    }

    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    public int getMessageIconResourceId() {
        return messageIconResourceId;
    }

    public void setMessageIconResourceId(int messageIconResourceId) {
        this.messageIconResourceId = messageIconResourceId;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public boolean isSmallText() {
        return smallText;
    }

    public void setSmallText(boolean smallText) {
        this.smallText = smallText;
    }

    public String getVerifyPin() {
        return verifyPin;
    }

    public void setVerifyPin(String verifyPin) {
        this.verifyPin = verifyPin;
    }

    public String getSmallTitleText() {
        return smallTitleText;
    }

    public void setSmallTitleText(String smallTitleText) {
        this.smallTitleText = smallTitleText;
    }

    /**
     * Maps normal to 0, dangerous to 10000 and every other level to 100, so PermissionsAdapter's
     * descending sort lists dangerous entries first and normal entries last.
     */
    public int protectionLevelWeight(int protectionLevel) {
        switch (protectionLevel) {
            case PermissionInfo.PROTECTION_NORMAL:
                return 0;
            case PermissionInfo.PROTECTION_DANGEROUS:
                return 10000;
            default:
                return 100;
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public String getAltInputText() {
        return altInputText;
    }

    public void setAltInputText(String altInputText) {
        this.altInputText = altInputText;
    }

    /**
     * Concatenates the four fields in id order, so an unfinished entry yields fewer than four
     * characters; it needs the ENTER_PIN content to be built, since otherwise the lookups return
     * null.
     */
    public String getPinDialogValue() {
        return ((EditText)findViewById(1)).getText().toString() +
                ((EditText)findViewById(2)).getText().toString() +
                ((EditText)findViewById(3)).getText().toString() +
                ((EditText)findViewById(4)).getText().toString();
    }

    /**
     * Needs the checkbox with id 6, which exists only when showCheckbox was set before building
     * the PIN layout.
     */
    public boolean isPinDialogChecked() {
        return ((CheckBox)findViewById(6)).isChecked();
    }

    /**
     * Needs an EditText with id INPUT_TEXT in the content view; otherwise the lookup returns null.
     */
    public String getInputValue() {
        return ((EditText)findViewById(INPUT_TEXT)).getText().toString();
    }

    /**
     * Same requirement as getInputValue, for the id ALT_INPUT.
     */
    public String getAltInputValue() {
        return ((EditText)findViewById(ALT_INPUT)).getText().toString();
    }

    public boolean isShowCheckbox() {
        return showCheckbox;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    /**
     * Creates, configures and shows the dialog at once and returns it so the caller can dismiss
     * it; the cancel listener is attached only when non-null.
     */
    @SuppressWarnings("deprecation")
    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog;
        if (Build.VERSION.SDK_INT < 11) {
            dialog = new ProgressDialog(context);
        } else {
            dialog = new ProgressDialog(context, THEME_HOLO_LIGHT);
        }

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.show();

        return dialog;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    /**
     * Pairs a protection weight, used for sorting, with the label shown under a permission group's
     * name.
     */
    static class PermissionString {
        int protectionWeight;
        String label;

        public PermissionString(int protectionWeight, String label) {
            super();
            this.protectionWeight = protectionWeight;
            this.label = label;
        }
    }

    /**
     * Takes a snapshot of the map's keys, sorted once in the constructor, so the count and order
     * do not follow later map changes, while labels are read from the map at each getView.
     */
    class PermissionsAdapter extends BaseAdapter {

        HashMap<String, PermissionString> groups;
        String[] keys;

        // Sorts by descending protection weight
        Comparator<String> protectionComparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int lVal = groups.get(lhs).protectionWeight;
                int rVal = groups.get(rhs).protectionWeight;
                // Returns -1 when the left weight is higher, so higher weights sort first; equal
                // weights return 0, and because Arrays.sort on objects is stable, ties keep the
                // HashMap's iteration order, which is unspecified.
                return lVal == rVal ? 0 : lVal > rVal ? -1 : 1;
            }
        };

        public PermissionsAdapter(HashMap<String, PermissionString> groups) {
            this.groups = groups;

            Set<String> keySet = groups.keySet();
            keys = keySet.toArray(new String[keySet.size()]);
            Arrays.sort(keys, protectionComparator);
        }

        @Override
        public int getCount() {
            return keys.length;
        }

        @Override
        public Object getItem(int position) {
            return keys[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView item;
            TextView description;

            // Reuses a recycled row when given one; ids 1 and 2 are looked up inside the row, so
            // they cannot clash with the dialog's PIN field ids.
            LinearLayout row = (LinearLayout)convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);

                item = new TextView(parent.getContext());
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                item.setPadding(largeMargin, 0, largeMargin, 0);
                item.setTextColor(0xFF686868);
                item.setTextSize(mediumTextSize);
                item.setId(1);
                // Replaces the padding set earlier on this view; only the later call takes effect,
                // and the same holds for the description below.
                item.setPadding(smallMargin, smallMargin, smallMargin, 0);
                row.addView(item, itemParams);

                description = new TextView(parent.getContext());
                LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                description.setPadding(largeMargin, 0, largeMargin, 0);
                description.setTextColor(0xFF686868);
                description.setTextSize(smallTextSize);
                description.setId(2);
                description.setPadding(smallMargin, 0, smallMargin, smallMargin);
                row.addView(description, descriptionParams);
            } else {
                item = (TextView)row.findViewById(1);
                description = (TextView)row.findViewById(2);
            }

            String group = keys[position];

            item.setText(group);
            description.setText(groups.get(group).label);

            return row;
        }
    }

    /**
     * Owns the four PIN fields as its children and tracks which one receives the next digit; it is
     * focusable in touch mode so the soft keyboard can attach to it directly.
     */
    public class PinLayout
        extends LinearLayout
    {
        int currentPin = 0;

        public PinLayout(Context context) {
            super(context);
            setFocusableInTouchMode(true);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Disables the full-screen extract editor, which would hide the PIN row in landscape,
            // and requests a numeric keyboard; the connection is created with fullEditor false.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;

            return new PinInputConnection(this, false);
        }

        /**
         * Writes the text into the current field, moves on and clears and selects the next one;
         * ViewGroup.getChildAt returns null past the last child, so after four digits currentPin
         * is 4 and further digits are ignored.
         */
        public void append(CharSequence text) {
            TextView current = (TextView) getChildAt(currentPin);
            if (current != null) {
                current.setSelected(false);
                current.setText(text);
                currentPin++;

                TextView next = (TextView)getChildAt(currentPin);
                if (next != null) {
                    next.setText("");
                    next.setSelected(true);
                }
            }
        }

        /**
         * Clears the current field if it has text, otherwise steps back one field. Example: after
         * four digits currentPin is 4, so current is null and the fourth field is cleared and
         * selected with currentPin set to 3; at currentPin 0 the lookup of index -1 returns null
         * and nothing changes.
         */
        public void delete() {
            TextView current = (TextView) getChildAt(currentPin);

            // If the current field has text, clear it.
            if (current != null && current.length() > 0) {
                current.setText("");
            // Else, move back a step.
            } else {
                TextView prev = (TextView)getChildAt(currentPin - 1);
                if (prev != null) {
                    if (current != null) {
                        current.setSelected(false);
                    }

                    prev.setText("");
                    prev.setSelected(true);
                    currentPin--;
                }
            }
        }

        /**
         * Turns soft-keyboard edits into append and delete calls on the enclosing PinLayout.
         */
        public class PinInputConnection
            extends BaseInputConnection
        {
            public PinInputConnection(View targetView, boolean fullEditor) {
                super(targetView, fullEditor);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Some keyboards send backspace this way instead of as a key event; delete runs
                // once per call whatever the lengths passed.
                delete();
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only key-down events are acted on, so each key press changes the fields once and
                // not again on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        delete();
                        break;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                        // getUnicodeChar turns the digit key into its character, for example
                        // KEYCODE_7 into '7', which is wrapped as a one-character string.
                        append(new String(Character.toChars(event.getUnicodeChar())));
                        break;
                    }
                }

                // The event is still passed on to the base connection after the PIN fields are
                // updated.
                return super.sendKeyEvent(event);
            }
        }
    }
}
