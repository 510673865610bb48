/*
 * Describes one glyph as a list of shapes with its size and width, tied to a family and style; its
 * hash combines the character, style and family.
 */
package app.render3;

import shape.Shape;

import java.util.List;

public class FontCharacter {
    private final List<Shape> shapes;
    private final char character;
    private final double size;
    private final double width;

    private final String style;
    private final String family;

    public FontCharacter(List<Shape> shapes, char character, double size, double width,
                         String family, String style) {
        this.shapes = shapes;
        this.character = character;
        this.size = size;
        this.width = width;
        this.family = family;
        this.style = style;
    }

    /**
     * Both style and family must be non-null. E.g. 'A' starts at 65, then result = 31*65 +
     * style.hashCode(), then 31 times that plus family.hashCode().
     */
    public static int computeHash(char character, String style, String family) {
        int result = character;
        result = 31 * result + style.hashCode();
        result = 31 * result + family.hashCode();
        return result;
    }

    public List<Shape> getShapes() {
        return shapes;
    }

    public double getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        return computeHash(character, style, family);
    }
}
