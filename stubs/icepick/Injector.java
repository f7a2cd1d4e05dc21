package icepick;

import android.os.Bundle;

/**
 * Stand-in for the Icepick library (not served): the base of the generated state savers, and
 * their Bundle helpers keyed by a class prefix.
 */
public class Injector {

    public static class Object<T> {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class Helper {
        private final String prefix;

        public Helper(String prefix) {
            this.prefix = prefix;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(prefix + key);
        }

        public String getString(Bundle state, String key) {
            return state.getString(prefix + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(prefix + key, value);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(prefix + key, value);
        }
    }
}
