package com.belrazo.core;

/**
 * The binders and update feeds shown as the user's general feed.
 */
public class BoardFeedLoader extends BinderFeedRepo {

    BoardFeedLoader(BinderManager binders) {
        super(binders);
    }

    @Override
    boolean isOfKind(int kind) {
        return kind == 1;
    }
}
