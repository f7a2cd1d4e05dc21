/*
 * Sorts, filters and inspects transactions for dashboard and list screens, and opens a
 * transaction's detail. groupTransactions and partitionTransactions split items the same way:
 * finished items first, then type-10 meet items, then the rest. filterTransactions edits the given
 * collection in place. findMyParticipant decides whether the signed-in user holds the current step
 * of a meet item.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.dashboard.DashboardData;
import com.belrazo.mepsdk.transaction.TransactionFilters.FilterCriterion;
import com.belrazo.mepsdk.transaction.TransactionFilters.TransactionFilter;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TransactionUtil {
    // Transactions whose type is 10 are grouped as meet items
    public static DashboardData groupTransactions(Collection<Transaction> source) {
        DashboardData result = new DashboardData();
        List<Transaction> queue = new ArrayList<>();
        List<Transaction> overdueItems = new ArrayList<>();
        List<Transaction> endedItems = new ArrayList<>();
        List<Transaction> pendingItems2 = new ArrayList<>();
        for (Transaction trans : source) {
            if (trans.isFinished()) {
                endedItems.add(trans);
            } else if (trans.hasType() && trans.getType() == 10) {
                queue.add(trans);
                if (trans.isPending() && !trans.isFinished()) {
                    result.todoCount++;
                }
                result.meetCount += trans.getUnreadFeedCount();
            } else {
                overdueItems.add(trans);
                if (trans.isPending() && !trans.isFinished()) {
                    result.actionCount++;
                }
                result.binderCount += trans.getUnreadFeedCount();
            }
            if (trans.isPending() && !trans.isFinished()) {
                pendingItems2.add(trans);
            }
        }
        // recentItems is a copy of every source item in iteration order, finished ones included.
        result.recentItems = new ArrayList<>(source);
        result.pendingItems = queue;
        result.overdueItems = overdueItems;
        return result;
    }

    /**
     * Uses the same split as groupTransactions. Items are added to caller-owned collections, which
     * are not cleared first, so their existing contents stay.
     */
    public static void partitionTransactions(Collection<Transaction> source, Collection<Transaction> meetItems, Collection<Transaction> actionItems, Collection<Transaction> endedItems) {
        for (Transaction trans : source) {
            if (trans.isFinished()) {
                endedItems.add(trans);
            } else if (trans.hasType() && trans.getType() == 10) {
                meetItems.add(trans);
            } else {
                actionItems.add(trans);
            }
        }
    }

    /**
     * Null or empty filters leave source untouched. Otherwise non-matching items are removed in
     * place, so source must support Iterator.remove; an unmodifiable collection would throw.
     */
    public static void filterTransactions(Collection<Transaction> source, List<FilterCriterion> filters) {
        if (filters == null || filters.size() <= 0) {
            return;
        }

        TransactionFilter filter = new TransactionFilter(filters);
        Iterator<Transaction> it = source.iterator();

        while (it.hasNext()) {
            Transaction trans = it.next();
            if (!filter.matches(trans)) {
                it.remove();
            }
        }
    }

    /**
     * Returns null for anything but a type-10 transaction. Steps are walked in list order,
     * skipping completed ones and, when the status is 100, optional ones. The first remaining
     * step's order sets the rank, and a later step with a higher order ends the search with null.
     * Example: for uncompleted steps with orders 1, 1, 2, the user's step is returned if it is the
     * second, but null results if it is the third.
     */
    public static final BaseItem.Participant findMyParticipant(Transaction trans) {
        if (trans.getType() != 10) {
            return null;
        }
        Integer oldRank = null;
        for (BaseItem.Participant participant : trans.getSteps()) {
            if (trans.getStatus() == 100 && participant.isOptional()) {
                continue;
            }

            if (participant.isCompleted()) {
                continue;
            }

            int rank = participant.getOrder();
            if (oldRank == null) {
                oldRank = rank;
            } else {
                if (rank > oldRank) {
                    return null;
                }
            }

            UserEntity2 user = participant.getAssignee();
            if (user != null && user.isMyself()) {
                return participant;
            }
        }
        return null;
    }

    /**
     * The transaction is copied into a VO and passed, wrapped with Parceler, under the
     * BinderTransactionVO key, with its binder's id (the details load that binder).
     */
    public static void openTransactionDetail(Context context, Transaction trans) {
        BinderTransactionVO transVO = new BinderTransactionVO();
        transVO.copyFrom(trans);
        Bundle b = new Bundle();
        b.putParcelable("BinderTransactionVO", Parcels.wrap(transVO));
        b.putString("binderId", trans.getBoardId());
        UiUtils.showFragment(context, ActivityRegistry.getActivityClass(8), TransactionDetailFragment.class.getName(), b, TransactionDetailFragment.TAG);
    }
}
