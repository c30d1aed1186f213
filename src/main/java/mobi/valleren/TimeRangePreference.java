/*
 * Keeps a time range as two minute counts and stores them as one string of the form "from:until".
 * The constructors attach the pref_timerange widget layout, onCreateView stacks the row's children
 * vertically, and onBindView finds the two text views and makes this object their click listener.
 * When the preference is first attached, onSetInitialValue either reads the stored string or
 * writes the default first, and both branches end in restore. persist and restore both build
 * strings with dump, so what is written has the shape that load parses.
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
import android.widget.TextView;

public class TimeRangePreference extends Preference implements View.OnClickListener {

    private static final String TAG = "TimeRangePreference";


    private TextView txtFrom;
    private TextView txtUntil;

    private int fromMinutes;
    private int untilMinutes;

    /**
     * A day is 1440 minutes, so 1440 / 15 gives 96 steps of fifteen minutes each.
     */
    private static final int MINUTES_DAY = 24 * 60;
    private static final int MINUTES_RESOLUTION = 15;
    private static final int STEPS = MINUTES_DAY / MINUTES_RESOLUTION;


    public TimeRangePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TimeRangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeRangePreference(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * All three constructors pass through here, and only the widget layout is set, which the base
     * class inflates into the row's widget area.
     */
    private void init(Context context, AttributeSet attrs) {
        Log.i(TAG, "init");
        setWidgetLayoutResource(R.layout.pref_timerange);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Log.i(TAG, "onCreateView");
        View view = super.onCreateView(parent);
        // The cast throws ClassCastException unless the base row is a LinearLayout. Vertical
        // orientation places the widget under the title and summary instead of beside them.
        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public void onBindView(View view) {
        Log.i(TAG, "onBindView");
        super.onBindView(view);

        // The views are looked up again on every bind, so these fields always refer to the row
        // that was bound most recently.
        txtFrom = (TextView) view.findViewById(R.id.txtFrom);
        txtUntil = (TextView) view.findViewById(R.id.txtUntil);
        txtFrom.setOnClickListener(this);
        txtUntil.setOnClickListener(this);

        updateView(view);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Yields "0:1440" (a whole day in minutes), the two-part shape load() expects.
        return dump(0, MINUTES_DAY);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Log.d(TAG, "onSetInitialValue: " + restoreValue + ", " + defaultValue);
        // If the default is not a String, the cast fails and an empty string is persisted. load
        // then sees one part and leaves the fields as they were.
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
            persistString(defaultStr);
            restore();
        }
    }

    private void updateView(View view) {
    }

    private void persist() {
        String value = dump(fromMinutes, untilMinutes);
        Log.d(TAG, "Persisting value " + value);
        persistString(value);
    }

    private void restore() {
        // The current fields act as the fallback, so when nothing is stored, load just parses
        // their own dump back into them.
        String defaultValue = dump(fromMinutes, untilMinutes);
        String value = getPersistedString(defaultValue);
        Log.d(TAG, "Restoring value " + value);
        load(value);
    }

    private String dump(int from, int until) {
        return String.format("%d:%d", from, until);
    }

    /**
     * A value is applied only when it has exactly one colon, so "60:120" sets from to 60 and until
     * to 120. A part that is not a number makes parseInt throw NumberFormatException.
     */
    private void load(String value) {
        String [] parts = value.split(":");
        if (parts.length == 2) {
            fromMinutes = Integer.parseInt(parts[0]);
            untilMinutes = Integer.parseInt(parts[1]);
        }
    }

}
