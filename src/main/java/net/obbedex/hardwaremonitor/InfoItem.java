/*
 * Binds one dashboard card, a donut gauge plus up to three value rows, to an InfoItemData model.
 * The constructor registers itself as the model's update listener, sizes the donut to a third of
 * the screen width and fills the static titles. updateValues asks the model to refresh; when the
 * model calls onDataUpdated back, the rows are rewritten and the donut animates from its current
 * progress to the new value.
 */
package net.obbedex.hardwaremonitor;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import net.obbedex.hardwaremonitor.model.InfoItemData;
import net.obbedex.hardwaremonitor.utils.Utils;

public class InfoItem implements InfoItemData.UpdateListener {
    private TextView mTvRow1Text;
    private TextView mTvRow1Units;
    private TextView mTvRow2Text;
    private TextView mTvRow2Units;
    private TextView mTvRow3Text;
    private TextView mTvRow3Units;
    private TextView mTvDonutPct;
    private DonutProgress mDonut;
    private InfoItemData mData;

    public InfoItem(View v, Activity activity, InfoItemData data, boolean hideLine) {
        mData = data;
        mData.setUpdateListener(this);
        setupDonutLayout(v, activity);
        findViews(v, activity);
        // hideLine hides the divider layout under the card; the three-argument constructor passes
        // false, so the divider stays visible there.
        if (hideLine) {
            v.findViewById(R.id.item_line_layout).setVisibility(View.GONE);
        }
    }

    public InfoItem(View v, Activity activity, InfoItemData data) {
        this(v, activity, data, false);
    }

    public InfoItemData getData() {
        return mData;
    }

    private void findViews(View v, Context ctx) {
        mDonut = (DonutProgress) v.findViewById(R.id.donut);
        mTvDonutPct = (TextView) v.findViewById(R.id.donut_title2);

        mTvRow1Text = (TextView) v.findViewById(R.id.item_row1_text);
        mTvRow2Text = (TextView) v.findViewById(R.id.item_row2_text);
        mTvRow3Text = (TextView) v.findViewById(R.id.item_row3_text);

        mTvRow1Units = (TextView) v.findViewById(R.id.item_row1_units);
        mTvRow2Units = (TextView) v.findViewById(R.id.item_row2_units);
        mTvRow3Units = (TextView) v.findViewById(R.id.item_row3_units);

        // Static texts are read from the model once, at construction; a null title hides its
        // TextView and nothing here makes it visible again.
        final InfoItemData.StaticData staticData = mData.getStaticData(ctx);

        setText(v, R.id.donut_title1, staticData.donutTitle);
        setText(v, R.id.item_title, staticData.title);
        setText(v, R.id.item_row1_title, staticData.row1Title);
        setText(v, R.id.item_row2_title, staticData.row2Title);
        setText(v, R.id.item_row3_title, staticData.row3Title);
    }

    private void setText(View parentView, int textViewId, String text) {
        final TextView tv = (TextView) parentView.findViewById(textViewId);
        if (text == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    private void setupDonutLayout(View v, Activity activity) {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        // On a 1080 px wide screen this gives 360, used for both the square donut box and the
        // width of the line under it.
        final int layoutSize = screenSize.x / 3;
        final RelativeLayout donutLayout = (RelativeLayout) v.findViewById(R.id.donut_layout);
        donutLayout.getLayoutParams().width = layoutSize;
        donutLayout.getLayoutParams().height = layoutSize;

        v.findViewById(R.id.item_line).getLayoutParams().width = layoutSize;
    }

    public void updateValues() {
        mData.updateValues();
    }

    @Override
    public void onDataUpdated() {
        updateRow(mTvRow1Text, mTvRow1Units, mData.getRow1Texts());
        updateRow(mTvRow2Text, mTvRow2Units, mData.getRow2Texts());
        updateRow(mTvRow3Text, mTvRow3Units, mData.getRow3Texts());
        updateDonut();
    }

    private void updateRow(TextView tvValue, TextView tvUnits, String[] texts) {
        // A null texts array hides the row only while it is still visible, so repeated null
        // updates do nothing; the else branch only sets text and does not change visibility.
        if (texts == null && tvValue.getVisibility() == View.VISIBLE) {
            tvValue.setVisibility(View.GONE);
            tvUnits.setVisibility(View.GONE);
        } else if (texts != null) {
            // texts[0] is the value and texts[1] its units, so a non-null array needs at least two
            // entries.
            setText(tvValue, texts[0]);
            setText(tvUnits, texts[1]);
        }
    }

    private void setText(TextView tv, String txt) {
        // Skips setText when the shown text already matches, so unchanged rows are not rewritten
        // on every refresh.
        if (!tv.getText().equals(txt)) {
            tv.setText(txt);
        }
    }

    private void updateDonut() {
        // Starting from getProgress rather than zero animates only the change, for example from 40
        // to 55 over DONUT_ANIM_MILLIS.
        ObjectAnimator animator = ObjectAnimator.ofInt(mDonut, "progress", mDonut.getProgress(),
                mData.getDonutValue());
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(MainFragment.DONUT_ANIM_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Clamped to 0..100 so the percent label stays in range even if the model's donut
                // value lies outside it.
                final int value = Utils.checkRange((Integer) animation.getAnimatedValue(), 0, 100);
                mTvDonutPct.setText(String.format("%s%%", value));
            }
        });

        animator.start();
    }
}
