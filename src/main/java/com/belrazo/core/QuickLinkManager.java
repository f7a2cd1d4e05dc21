package com.belrazo.core;

/**
 * The binders and feeds that carry the user's quick links.
 */
public class QuickLinkManager extends BinderFeedRepo {

    QuickLinkManager(BinderManager binders) {
        super(binders);
    }

    @Override
    boolean isOfKind(int kind) {
        return kind == 0;
    }
}
