package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.vo.RepeatEntity;

/**
 * Converts a meet's repeat pattern to RRULE text and back.
 */
public interface RepeatRuleProvider {
    String toRRule(RepeatEntity entity);

    RepeatEntity parseRRule(String rrule);
}
