// Stand-in for nice-spinner's org.angmarch.views.NiceSpinner (served on JitPack only): the
// members the debug screen calls, on the platform Spinner, which brings setOnItemSelectedListener.
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class NiceSpinner extends Spinner {

    public NiceSpinner(Context context) {
        super(context);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <T> void attachDataSource(List<T> dataset) {
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, dataset));
    }

    public int getSelectedIndex() {
        return getSelectedItemPosition();
    }

    public void setSelectedIndex(int position) {
        setSelection(position, false);
    }
}
