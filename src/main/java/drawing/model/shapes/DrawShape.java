package drawing.model.shapes;

/**
 * A shape drawn on a page, placed in page units.
 */
public class DrawShape {
    protected float left;
    protected float top;

    public float getLeftPosition() {
        return left;
    }

    public float getTopPosition() {
        return top;
    }
}
