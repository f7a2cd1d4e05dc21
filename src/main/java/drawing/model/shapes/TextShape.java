package drawing.model.shapes;

/**
 * A text box on a page; a sign field (fieldType other than 0) keeps the size of its box.
 */
public class TextShape extends DrawShape {
    private String text = "";
    private int fieldType;
    private float boxWidth;
    private float boxHeight;
    private float offset;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFieldType() {
        return fieldType;
    }

    public float getBoxWidth() {
        return boxWidth;
    }

    public float getBoxHeight() {
        return boxHeight;
    }

    /**
     * Where the shape's page starts in the scrolled document.
     */
    public float getOffset() {
        return offset;
    }
}
