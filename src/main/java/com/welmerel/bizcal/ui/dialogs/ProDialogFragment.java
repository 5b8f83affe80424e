/*
 * Presents the pro upgrade offer with its own purchase card and close button, and fills in the
 * price once billing reports it. onCreate creates an InAppBilling instance and starts its setup;
 * when setup completes, the inventory is refreshed and the price text is built on the UI thread. A
 * purchase update closes the dialog when isInLayout() holds.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBillingSetupCompletedListener;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.calendar.R;

public class ProDialogFragment extends DialogContentFragment implements InAppBilling.OnPurchasesUpdatedListener, InAppBillingSetupCompletedListener {
    private InAppBilling mBilling;
    private TextView mTextViewPrice;

    public static void showDialog(BaseActivity callingActivity, Fragment callingFragment) {
        // No button labels or listeners are passed; the layout's card and negative button handle
        // the clicks instead.
        showDialog(ProDialogFragment.class, callingActivity, callingFragment, null, 0, 0, null, null, null, null);
    }

    public ProDialogFragment() {
        super();
    }

    public ProDialogFragment(int positiveButtonText, int negativeButtonText, Fragment targetFragment, DialogContentFragment.OnPositiveButtonClickedListener positiveButtonClickedListener, DialogContentFragment.OnNegativeButtonClickedListener negativeButtonClickedListener, DialogContentFragment.OnCancelledListener cancelledListener, DialogContentFragment.OnDialogFinishedListener dialogFinishedListener, Object... objects) {
        super(positiveButtonText, negativeButtonText, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener, cancelledListener, dialogFinishedListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The purchases listener is set before setup starts, and this fragment is passed as the
        // setup-completed callback that leads to onInAppBillingSetupCompleted.
        mBilling = new InAppBilling(mActivity);
        mBilling.setOnPurchasesUpdatedListener(this);
        mBilling.setupInAppBilling(this);
    }


    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View view = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_pro);
        mTextViewPrice = (TextView)view.findViewById(R.id.dialog_pro_item_price);

        CardView card = (CardView)view.findViewById(R.id.dialog_positive_button_card);
        // The cast requires the host activity to be a MainActivity, which runs the purchase flow.
        card.setOnClickListener(v -> ((MainActivity)mActivity).launchPurchaseFlow());

        final View negativeButton = view.findViewById(R.id.dialog_negative_button);
        negativeButton.setOnClickListener(v -> cancel());

        return view;
    }

    @Override
    public void onPurchasesUpdated() {
        if(isInLayout()) {
            cancel();
        }
    }

    @Override
    public void onInAppBillingSetupCompleted() {
        // The inventory callback is posted to the UI thread before touching views. The null and
        // isAdded checks skip the update when the view has not been created or the fragment is no
        // longer attached, and a missing price leaves the price view as the layout set it.
        mBilling.updateInventory(true, () -> mActivity.runOnUiThread(() -> {
            String priceForListItem = mBilling.getPriceForItem("simple_calendar_pro");
            if(mTextViewPrice != null && priceForListItem != null && isAdded()) {
                String localizedString = getString(R.string.for_only, priceForListItem);
                int index = localizedString.indexOf(priceForListItem);

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(localizedString);
                // The span runs from the start of the price to the end of the string and enlarges
                // that part 1.2 times; e.g. if the price starts at index 9 of a 14-character
                // string, characters 9 to 13 are enlarged.
                stringBuilder.setSpan(new RelativeSizeSpan(1.2f), index, localizedString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mTextViewPrice.setText(stringBuilder);
                mTextViewPrice.setVisibility(View.VISIBLE);
            }
        }));
    }

    @Override
    public boolean allowBackPressToCancel() {
        return true;
    }

    @Override
    protected int getFixTheme() {
        return 2;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected boolean drawPositiveButtonBold() {
        return true;
    }

    @Override
    protected int getPositiveButtonTextColor() {
        return Color.BLACK;
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // empty
    }
}
