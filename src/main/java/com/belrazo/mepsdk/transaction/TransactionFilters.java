package com.belrazo.mepsdk.transaction;

import com.belrazo.binder.model.entity.Transaction;

import java.util.List;

/**
 * Filters for the transaction lists: a transaction passes when every criterion accepts it.
 */
public class TransactionFilters {

    /**
     * One condition on a transaction.
     */
    public interface FilterCriterion {
        boolean matches(Transaction transaction);
    }

    public static class TransactionFilter {
        private final List<FilterCriterion> criteria;

        public TransactionFilter(List<FilterCriterion> criteria) {
            this.criteria = criteria;
        }

        public boolean matches(Transaction transaction) {
            for (FilterCriterion criterion : criteria) {
                if (!criterion.matches(transaction)) {
                    return false;
                }
            }
            return true;
        }
    }
}
