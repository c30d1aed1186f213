/*
 * Stores a pair of seek-bar positions as the string "primary:secondary", and shows them on one
 * SeekBar that spans a day in fifteen-minute steps. onBindView sets the bar's max and listener,
 * then copies the stored values into the bar. While the user drags, onProgressChanged offers each
 * position to the preference's change listener and keeps accepted ones in memory. On release,
 * onStopTrackingTouch persists the pair and calls notifyChanged. Enabled and dependency changes
 * are passed on to the bar once it has been bound.
 */
package mobi.valleren;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class TimeRangePreferenceWithSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * This tag matches the one in TimeRangePreference, so logs from both classes appear under one
     * tag.
     */
    private static final String TAG = "TimeRangePreference";

    private SeekBar seekBar;

    /**
     * primaryProgress changes when the user drags and ranges over 0 to STEPS. secondaryProgress is
     * set only by load and is shown as the bar's secondary progress.
     */
    private int primaryProgress;
    private int secondaryProgress;

    private static final int MINUTES_DAY = 24 * 60;
    private static final int MINUTES_RESOLUTION = 15;
    /**
     * 1440 / 15 = 96, so positions 0 to 96 cover the whole day.
     */
    private static final int STEPS = MINUTES_DAY / MINUTES_RESOLUTION;

    public TimeRangePreferenceWithSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TimeRangePreferenceWithSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeRangePreferenceWithSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        Log.i(TAG, "init");
        setWidgetLayoutResource(R.layout.pref_timerange_seekbar);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Log.i(TAG, "onCreateView");
        View view = super.onCreateView(parent);
        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public void onBindView(View view) {
        Log.i(TAG, "onBindView");
        super.onBindView(view);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The max is set before updateView so that the stored positions are placed on a 0 to 96
        // scale.
        seekBar.setMax(STEPS);
        seekBar.setOnSeekBarChangeListener(this);
        updateView(view);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // the seek bar only exists once the view has been bound
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        if (seekBar != null) {
            seekBar.setEnabled(!disableDependent);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default "0:96" puts the primary position at the start and the secondary at the end
        // of the day.
        return dump(0, STEPS);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Log.d(TAG, "onSetInitialValue: " + restoreValue + ", " + defaultValue);
        if (restoreValue) {
            restore();
        }
        else {
            String defaultStr = "";
            try {
                defaultStr = (String) defaultValue;
            } catch (ClassCastException e) {
                Log.e(TAG, "Invalid default value: " + defaultValue);
            }
            // A default that is not a String leads to an empty string being persisted. load then
            // rejects it, and the current fields stay unchanged.
            persistString(defaultStr);
            restore();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress is passed as an Integer to the preference's change listener. If the
        // listener rejects it, primaryProgress keeps its old value even though the bar shows the
        // new position.
        boolean ret = callChangeListener(progress);
        if (ret) {
            // the change listener accepted the new value
            primaryProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no need to do anything here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "onStopTrackingTouch");
        // Saving only on release writes one value per drag instead of one per step. notifyChanged
        // asks for the row to be refreshed.
        persist();
        notifyChanged();
    }

    private void updateView(View view) {
        // sync view progress with data
        seekBar.setProgress(primaryProgress);
        seekBar.setSecondaryProgress(secondaryProgress);
    }

    private void persist() {
        String value = dump(primaryProgress, secondaryProgress);
        Log.d(TAG, "Persisting value " + value);
        persistString(value);
    }

    private void restore() {
        // With nothing stored, the fallback is the current pair, so load leaves both fields as
        // they are.
        String defaultValue = dump(primaryProgress, secondaryProgress);
        String value = getPersistedString(defaultValue);
        Log.d(TAG, "Restoring value " + value);
        load(value);
    }

    private String dump(int progress, int secondaryProgress) {
        return String.format("%d:%d", progress, secondaryProgress);
    }

    /**
     * "12:40" sets primary to 12 and secondary to 40, and any other count of colon-separated parts
     * is ignored.
     */
    private void load(String value) {
        String [] parts = value.split(":");
        if (parts.length == 2) {
            primaryProgress = Integer.parseInt(parts[0]);
            secondaryProgress = Integer.parseInt(parts[1]);
        }
    }

}
