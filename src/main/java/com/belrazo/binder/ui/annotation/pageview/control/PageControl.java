package com.belrazo.binder.ui.annotation.pageview.control;

import com.belrazo.binder.model.entity.PositionComment;

/**
 * What the layers of a page ask of the page view that holds them.
 */
public interface PageControl {
    void onTextEditFinished();

    /**
     * Scrolls so that the point (x, y) of the page at offset shows.
     */
    void scrollToPosition(float offset, float x, float y);

    /**
     * comment is null for the marker of a comment being created.
     */
    void onPositionCommentClicked(PositionComment comment);
}
