/*
 * Base class for the monitor's display items. Each subclass supplies a donut percentage, up to
 * three rows of {value, unit} text pairs, and titles built through StaticData. Its updateValues
 * refreshes the data and then calls the UpdateListener registered with setUpdateListener.
 */
package net.obbedex.hardwaremonitor.model;

import android.content.Context;

import net.obbedex.hardwaremonitor.utils.Utils;

public abstract class InfoItemData {

    /**
     * Every item returns this same array instance for unavailable values, so callers must not
     * modify it.
     */
    public static final String [] NOT_AVAILABLE_TEXT = {"N/A", ""};
    public static final int MAX_ATTEMPTS = 3;

    protected UpdateListener mListener;

    public interface UpdateListener {
        public void onDataUpdated();
    }

    /**
     * Expects Celsius input and converts only when Utils.showTempInCelsius is false. The unit text
     * switches to match.
     */
    public String[] getTempTexts(float celsTemp) {
        boolean celsius = Utils.showTempInCelsius();
        return new String[]{
                Utils.format0((celsius) ? celsTemp : Utils.getCelsiusToFahrenheit(celsTemp)),
                celsius ? "\u00B0C" : "\u00B0F"
        };
    }

    /**
     * An inner class, so it is created through an item instance, as each getStaticData does.
     */
    public class StaticData {
        public String title;
        public String donutTitle;
        public String row1Title;
        public String row2Title;
        public String row3Title;

        public StaticData(Context ctx, int title, int donutTitle, int row1Title, int row2Title) {
            this.title = ctx.getString(title);
            this.donutTitle = ctx.getString(donutTitle);
            this.row1Title = ctx.getString(row1Title);
            this.row2Title = ctx.getString(row2Title);
            // Items built with the four-argument constructor have no third row, and their
            // getRow3Texts returns null.
            this.row3Title = null;
        }

        public StaticData(Context ctx, int title, int donutTitle, int row1Title, int row2Title,
                int row3Title) {
            this(ctx, title, donutTitle, row1Title, row2Title);
            this.row3Title = ctx.getString(row3Title);
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }

    // donut percentage
    public abstract int getDonutValue();

    // these values are variable, they are refreshed by updateValues()
    public abstract String [] getRow1Texts();
    public abstract String [] getRow2Texts();
    public abstract String [] getRow3Texts();

    // these are static, don't have to be updated
    public abstract StaticData getStaticData(Context ctx);

    public abstract void updateValues();
}
