package android.databinding;

/*
 * Stand-in for android.databinding.ObservableInt of the data binding library (an AAR that is not
 * served here); its Observable interface comes from com.android.databinding:baseLibrary.
 */

import java.util.ArrayList;
import java.util.List;

public class ObservableInt implements Observable {
    private final List<OnPropertyChangedCallback> callbacks = new ArrayList<>();
    private int value;

    public int get() {
        return value;
    }

    public void set(int value) {
        if (value != this.value) {
            this.value = value;
            for (OnPropertyChangedCallback callback : new ArrayList<>(callbacks)) {
                callback.onPropertyChanged(this, 0);
            }
        }
    }

    @Override
    public synchronized void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }
}
