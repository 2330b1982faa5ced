/*
 * Clickable card that inflates card_item into itself and fills its icon, title and description
 * from XML attributes. The optional fragment attribute names a screen. A click hands that name to
 * FragmentUtil, which creates the fragment and navigates to it through the hosting activity's
 * fragment manager.
 */
package com.tencent.mps.clientsdkdemo.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tencent.mps.clientsdkdemo.MainActivity;
import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.FragmentUtil;

public class Card extends LinearLayout {
    private static final String TAG = "Card";
    /**
     * Fragment name from the fragment attribute; stays null when the card is built without
     * attributes.
     */
    private String mFragment;

    public Card(Context context) {
        super(context);
        init(context, null);
    }

    public Card(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Card(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        // Attaches card_item as this layout's children, so the findViewById calls below search the
        // card's own views.
        LayoutInflater.from(context).inflate(R.layout.card_item, this, true);
        ImageView icon = findViewById(R.id.icon);
        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.Card,
                    0, 0);

            // The finally block recycles the TypedArray even if reading an attribute throws.
            try {
                int iconResId = a.getResourceId(R.styleable.Card_cardIcon, 0);
                String titleText = a.getString(R.styleable.Card_cardTitle);
                String descriptionText = a.getString(R.styleable.Card_cardDescription);
                mFragment = a.getString(R.styleable.Card_fragment);

                // Resource id 0 means the attribute was not set, so the layout's default image is
                // kept.
                if (iconResId != 0) {
                    icon.setImageResource(iconResId);
                }
                title.setText(titleText);
                description.setText(descriptionText);
            } finally {
                a.recycle();
            }
        }

        setOnClickListener((view) -> navigateToFragment());
    }

    /**
     * Public so a caller can trigger the same navigation as a click. Logs a warning and does
     * nothing when no fragment name was given or the context is not an AppCompatActivity.
     */
    public void navigateToFragment() {
        if(TextUtils.isEmpty(mFragment)) {
            Log.w(TAG, "navigateToFragment() mFragment is empty!");
            return;
        }

        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            MainActivity activity = (MainActivity) context;
            Fragment fragment = FragmentUtil.getFragmentInstance(activity, mFragment);
            FragmentUtil.navigateToFragment(activity.getSupportFragmentManager(), fragment);
        } else {
            Log.w(TAG, "navigateToFragment() context not AppCompatActivity");
        }
    }
}
