package net.londatiga.android;

/**
 * Stand-in for the QuickAction library's ActionItem (net.londatiga.android, not served): one
 * entry of an action menu, its id and its title.
 */
public class ActionItem {
    private final int actionId;
    private final int title;

    public ActionItem(int actionId, int title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public int getTitle() {
        return title;
    }
}
