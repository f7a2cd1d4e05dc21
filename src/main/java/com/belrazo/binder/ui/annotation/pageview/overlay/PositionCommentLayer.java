/*
 * Draws a pin view for each position comment on a page, placing each one by mapping its page
 * coordinates through the matrix supplied by onMatrixChanged, and can add one extra pin for a
 * comment being created. Pins of comments created by the current user, and the creation pin, get a
 * touch listener that drags them inside the mapped page bounds and, on release, converts the
 * screen drag back to page units for the drag listener. Other pins only report clicks to the page
 * control. Until the first matrix arrives, renderMarkers only stores the list, and each later
 * matrix change recomputes the bounds and re-renders on a posted pass.
 */
package com.belrazo.binder.ui.annotation.pageview.overlay;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.common.ui.display.ScreenUtils;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.CommentMarkerView;
import com.belrazo.util.Log;

import java.util.List;

/**
 * 表示只显示评论图钉的Layer
 */
public class PositionCommentLayer extends FrameLayout implements PageOverlay, PageOverlay.Callback {

    private final static String TAG = PositionCommentLayer.class.getSimpleName();
    /**
     * Last list given to renderMarkers, kept so that matrix changes and the creation pin can
     * redraw it.
     */
    private List<PositionComment> comments;
    private PageControl pageControl;
    /**
     * Page-to-view transform from onMatrixChanged; while it is null, renderMarkers draws nothing.
     */
    private Matrix matrix;
    /**
     * Page size in page units, used to build the bounds rectangle and the page-to-screen scale
     * used when a drag ends.
     */
    private float pageWidth, pageHeight;
    /**
     * Marker size of 40 dp in pixels, used to center each marker on its mapped point.
     */
    private int markerSize;
    private Context context;
    /**
     * When true, pins of other users get no click listener, and a tap on an own pin is not
     * reported either.
     */
    private boolean previewMode = false;

    /**
     * Receives the results of finished drags, in page coordinates.
     */
    public interface PositionCommentDragListener {
        /**
         * 将Comment Marker移动到新的位置，需要更新Comment的位置
         */
        void onCommentMoved(PositionComment comment, float x, float y);

        /**
         * 移动新建Comment Marker的位置，即表示新建Comment
         */
        void onCreatePositionMoved(float x, float y);
    }

    /**
     * Page coordinates of the pending new-comment pin; it is drawn only when both are above 0.
     */
    private float createX, createY;

    private PositionCommentDragListener dragListener;

    /**
     * Shared by every pin listener; becomes MOVED once the drag offset exceeds 2 pixels, which
     * lets ACTION_UP tell a drag from a tap.
     */
    private int dragState = DRAG_STATE_NONE;
    private static final int DRAG_STATE_NONE = 0;
    private static final int DRAG_STATE_MOVED = 1;

    /**
     * Touch point at ACTION_DOWN in the marker's own coordinates, and the offset from it on the
     * latest move, used to shift the marker view.
     */
    private int downX = 0;
    private int downY = 0;
    private int dragDx = 0;
    private int dragDy = 0;

    /**
     * Screen position at ACTION_DOWN; the release position minus this gives the total drag in
     * screen pixels.
     */
    private float downRawX = 0;
    private float downRawY = 0;

    public PositionCommentLayer(Context context) {
        super(context);
        this.context = context;
        // For example, at a density of 2 this is 80 px, so markers are shifted 40 px left and up
        // from their point.
        markerSize = ScreenUtils.dipToPixels(context, 40);
    }

    /**
     * Stores the new pin's page position and redraws the stored comments together with it.
     */
    public void showCreatePositionComment(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        this.createX = x;
        this.createY = y;
        renderMarkers(comments, true);
    }

    /**
     * show the comments's position
     */
    public void showPositionComments(List<PositionComment> commentList) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", commentList);
        // Setting both to 0 hides the creation pin, because rendering requires both to be
        // positive.
        this.createX = 0;
        this.createY = 0;
        renderMarkers(commentList, false);
    }

    /**
     * renderMarkers the marker
     */
    public void renderMarkers(List<PositionComment> commentList, boolean displayCreatePosition) {
        // Stored before the matrix check so a later onMatrixChanged can still render this list.
        comments = commentList;
        if (matrix == null) {
            return;
        }
        // All pin views are rebuilt from scratch, so any marker moved by layout during a drag
        // returns to its stored position here.
        removeAllViews();
        if (comments != null) {
            for (final PositionComment comment : comments) {
                float[] points = new float[2];
                points[0] = comment.getPositionX();
                points[1] = comment.getPositionY();
                matrix.mapPoints(points);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Margins put the top-left corner so the marker's center sits on the mapped point;
                // a point mapped to (200, 300) with markerSize 80 gives margins (160, 260).
                lp.leftMargin = (int) (points[0] - markerSize / 2);
                lp.topMargin = (int) (points[1] - markerSize / 2);
                lp.gravity = Gravity.TOP | Gravity.LEFT;

                View view = new CommentMarkerView(getContext(), comment.getSequenceNumber());
                // Own comments get a draggable pin; other comments get a click listener unless
                // preview mode is on.
                if (comment.getCreator().isMyself()) {
                    view.setOnTouchListener(new CommentTouchListener(comment, view, false));
                } else {
                    if (previewMode == false) {
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pageControl != null) {
                                    pageControl.onPositionCommentClicked(comment);
                                }
                            }
                        });
                    }
                }
                addView(view, lp);
            }
        }

        // The creation pin is drawn only when requested and when both create coordinates are
        // positive.
        if (createX > 0 && createY > 0 && displayCreatePosition) {
            float[] points = new float[2];
            points[0] = createX;
            points[1] = createY;
            matrix.mapPoints(points);

            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (points[0] - markerSize / 2);
            lp.topMargin = (int) (points[1] - markerSize / 2);
            lp.gravity = Gravity.TOP | Gravity.LEFT;

            View view = new CommentMarkerView(getContext(), 0, false);
            // The creation pin uses sequence number 0 and a create-mode listener with no comment.
            view.setOnTouchListener(new CommentTouchListener(null, view, true));
            addView(view, lp);
        }
        invalidate();
    }

    /**
     * The lifecycle and gesture hooks of PageOverlay do nothing here, and each gesture hook
     * returns false.
     */
    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public boolean scrollBy(float sx, float sy) {
        return false;
    }

    @Override
    public boolean onTap(float tapX, float tapY) {
        return false;
    }

    @Override
    public void setPageSize(float w, float h) {
        // Needs to be set before onMatrixChanged, because the bounds and the drag scale are
        // derived from this size.
        pageWidth = w;
        pageHeight = h;
    }

    @Override
    public boolean onTransform(float sx, float sy, float zoom, float degrees) {
        return false;
    }

    @Override
    public boolean onFling(float start, float end) {
        return false;
    }

    @Override
    public boolean onPointerDown(int pointerCount) {
        return false;
    }

    /**
     * The page rectangle in view pixels, recomputed on each matrix change; drags are clamped to
     * it.
     */
    private RectF bounds = new RectF();

    @Override
    public void onMatrixChanged(Matrix matrix) {
        this.matrix = matrix;
        // For example, a 600 x 800 page under a 2x scale with no translation gives bounds (0, 0,
        // 1200, 1600).
        matrix.mapRect(bounds, new RectF(0, 0, pageWidth, pageHeight));

        // Rendering is posted to run on a later pass of the UI thread, and it always asks for the
        // creation pin, which shows only if its coordinates are set.
        post(new Runnable() {
            @Override
            public void run() {
                renderMarkers(comments, true);
            }
        });
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setPositionCommentDragListener(PositionCommentDragListener listener) {
        this.dragListener = listener;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**
     * One listener per pin; comment is null for the creation pin, which uses createMode instead.
     */
    class CommentTouchListener implements View.OnTouchListener {
        private View marker;
        private PositionComment comment;
        private boolean createMode = false;

        public CommentTouchListener(PositionComment comment, View marker, boolean createMode) {
            this.comment = comment;
            this.marker = marker;
            this.createMode = createMode;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to the touched marker.
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Resets the drag state shared by all pins, since only one pin is handled per
                    // gesture.
                    dragState = DRAG_STATE_NONE;

                    downRawX = event.getRawX();
                    downRawY = event.getRawY();

                    downX = x;
                    downY = y;
                    dragDx = 0;
                    dragDy = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The threshold is tested against the offset from the previous move event, so
                    // a drag is recognized one event after the finger passes 2 pixels.
                    if (Math.abs(dragDx) > 2 || Math.abs(dragDy) > 2) {
                        if (dragState != DRAG_STATE_MOVED) {
                            dragState = DRAG_STATE_MOVED;
                        }
                    }
                    // Stops parent views from taking over the gesture while a pin is being
                    // dragged.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    dragDx = x - downX;
                    dragDy = y - downY;

                    /* Move the marker view. */
                    float l = marker.getLeft() + dragDx;
                    // Shifts every edge of the marker by the current offset before clamping.
                    float t = marker.getTop() + dragDy;
                    float r = marker.getRight() + dragDx;
                    float b = marker.getBottom() + dragDy;

                    /* Keep the marker inside the page bounds. */
                    if (l <= bounds.left) {
                        l = bounds.left;
                    }
                    // If the right edge would come within one marker width of the left bound, the
                    // marker is pinned to the left edge with a width of marker size plus 10 px;
                    // the right-hand check below mirrors this.
                    if (r - ScreenUtils.dipToPixels(context, 40) <= bounds.left) {
                        l = bounds.left;
                        r = bounds.left + ScreenUtils.dipToPixels(context, 40) + 10;
                    }
                    if (r >= bounds.right) {
                        r = bounds.right;
                    }

                    if (l + ScreenUtils.dipToPixels(context, 40) > bounds.right) {
                        l = bounds.right - ScreenUtils.dipToPixels(context, 40) - 10;
                        r = bounds.right;
                    }
                    if (t <= bounds.top) {
                        t = bounds.top;
                    }
                    // Same clamping as the horizontal case, applied to the top and bottom bounds.
                    if (b - ScreenUtils.dipToPixels(context, 40) < bounds.top) {
                        t = bounds.top;
                        b = bounds.top + ScreenUtils.dipToPixels(context, 40) + 10;
                    }
                    if (b >= bounds.bottom) {
                        b = bounds.bottom;
                    }
                    if (t + ScreenUtils.dipToPixels(context, 40) >= bounds.bottom) {
                        t = bounds.bottom - ScreenUtils.dipToPixels(context, 40) - 10;
                        b = bounds.bottom;
                    }
                    // Moves the view directly without touching its layout params, so only the next
                    // renderMarkers resets it.
                    marker.layout((int)l, (int)t, (int)r, (int)b);

                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    // Only a recognized drag reports a new position; otherwise the gesture is
                    // treated as a tap.
                    if (dragState == DRAG_STATE_MOVED) {
                        //已经移动了，进行移动后的回调
                        if (createMode) {
                            //moved the create marker, it means create a comment
                            //convert the coordinates
                            createX += (event.getRawX() - downRawX)
                                    / ((bounds.bottom - bounds.top) / pageHeight);
                            // The screen drag is divided by the scale, bounds height over page
                            // height; with a bounds height of 1600 and a page height of 800 the
                            // scale is 2, so a 100 px drag moves the point 50 page units.
                            createY += (event.getRawY() - downRawY)
                                    / ((bounds.bottom - bounds.top) / pageHeight);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onCreatePositionMoved(createX, createY);
                            }
                        } else {
                            //Move the normal marker, it means move the comment
                            if (comment != null) {
                                // Position in page units, not view pixels.
                                int originX = comment.getPositionX();//注意不是坐标，是实际的位置
                                int originY = comment.getPositionY();
                                float[] points = new float []{originX, originY};

                                matrix.mapPoints(points);
                                float moveX = originX;
                                float moveY = originY;
                                float rate = (bounds.bottom - bounds.top) / pageHeight;
                                // Half the marker size in page units; 80 px at a scale of 2 gives
                                // 20.
                                int markerHalf = (int) (markerSize / 2 / rate);
                                int finalX = (int) (moveX + (event.getRawX() - downRawX) / rate);
                                int finalY = (int) (moveY + (event.getRawY() - downRawY) / rate);
                                // Keeps the center at least markerHalf from each page edge, with 5
                                // extra units at the right and bottom; for example, a width of 600
                                // with markerHalf 20 caps x at 575.
                                if (finalX <= markerHalf) {
                                    finalX = markerHalf;
                                }
                                if (finalX > pageWidth - markerHalf) {
                                    finalX = (int) (pageWidth - markerHalf - 5);
                                }
                                if (finalY < pageHeight - markerHalf) {
                                } else {
                                    finalY = (int) (pageHeight - markerHalf) - 5;
                                }
                                if (finalY > markerHalf) {
                                } else {
                                    finalY = markerHalf;
                                }
                                // Reports the clamped page position; redrawing at it is left to
                                // the listener side.
                                if (dragListener != null) {
                                    dragListener.onCommentMoved(comment, finalX, finalY);
                                }
                            }
                        }
                        dragState = DRAG_STATE_NONE;

                    } else {
                        //no dragged
                        if (previewMode == false) {
                            if (pageControl != null) {
                                // A tap without a drag opens the comment through the page control,
                                // as the click listener does for other pins; for the creation pin
                                // the comment passed is null.
                                pageControl.onPositionCommentClicked(comment);
                            }
                        }

                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag is committed the same way as a release, while a cancelled
                    // tap reports nothing.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == DRAG_STATE_MOVED) {
                        if (createMode) {
                            createX += (event.getRawX() - downRawX)
                                    / ((bounds.bottom - bounds.top) / pageHeight);
                            createY += (event.getRawY() - downRawY)
                                    / ((bounds.bottom - bounds.top) / pageHeight);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onCreatePositionMoved(createX, createY);
                            }
                        } else {
                            if (comment != null) {
                                int originX = comment.getPositionX();
                                int originY = comment.getPositionY();
                                float[] points = new float []{originX, originY};

                                matrix.mapPoints(points);
                                float moveX = originX;
                                float moveY = originY;
                                float rate = (bounds.bottom - bounds.top) / pageHeight;
                                int markerHalf = (int) (markerSize / 2 / rate);
                                int finalX = (int) (moveX + (event.getRawX() - downRawX) / rate);
                                int finalY = (int) (moveY + (event.getRawY() - downRawY) / rate);
                                if (finalX <= markerHalf) {
                                    finalX = markerHalf;
                                }
                                if (finalX > pageWidth - markerHalf) {
                                    finalX = (int) (pageWidth - markerHalf - 5);
                                }
                                if (finalY >= pageHeight - markerHalf) {
                                    finalY = (int) (pageHeight - markerHalf) - 5;
                                }
                                if (finalY <= markerHalf) {
                                    finalY = markerHalf;
                                }
                                if (dragListener != null) {
                                    dragListener.onCommentMoved(comment, finalX, finalY);
                                }
                            }
                        }
                        dragState = DRAG_STATE_NONE;
                    }
                    break;
            }

            // Returning true consumes every event, which is why taps are detected in ACTION_UP
            // rather than through a click listener.
            return true;
        }
    }


}
