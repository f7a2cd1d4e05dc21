/*
 * Hands out one shared RepeatRuleConverter, created on the first getProvider call through a holder
 * class the JVM initializes once.
 */
package app.recurrence;

import com.belrazo.binder.ui.app.RepeatRuleProvider;
import com.belrazo.binder.ui.app.RepeatRuleProviderFactory;

public class RecurrenceProvider implements RepeatRuleProviderFactory {

    @Override
    public RepeatRuleProvider getProvider() {
        return ProviderHolder.INSTANCE;
    }

    private static class ProviderHolder {
        public final static RepeatRuleProvider INSTANCE = new RepeatRuleConverter();
    }
}
