/*
 * Plain container for dashboard content: overdue, pending and recent transaction lists, which stay
 * null until assigned, and four counts that start at zero.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.Transaction;

import java.util.List;

public class DashboardData {
    public List<Transaction> overdueItems;
    public List<Transaction> pendingItems;
    public List<Transaction> recentItems;

    public int binderCount = 0;
    public int meetCount = 0;
    public int todoCount = 0;
    public int actionCount = 0;
}
