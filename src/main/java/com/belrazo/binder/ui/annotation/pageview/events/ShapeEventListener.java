package com.belrazo.binder.ui.annotation.pageview.events;

import java.util.List;

import drawing.model.shapes.DrawShape;

/**
 * Shapes added to or removed from the page with the given id.
 */
public interface ShapeEventListener {
    void onShapeAdded(int id, DrawShape shape);

    void onShapeRemoved(int id, DrawShape shape);

    void onShapesAdded(int id, List<DrawShape> shapes);

    void onShapesRemoved(int id, List<DrawShape> shapes);
}
