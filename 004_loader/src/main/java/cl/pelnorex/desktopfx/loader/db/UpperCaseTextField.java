package cl.pelnorex.desktopfx.loader.db;

import javafx.scene.control.TextField;

/**
 * Text field that converts its input to uppercase.
 */
final class UpperCaseTextField extends TextField
{
    /**
     * Replaces the text in the range with the given text converted to uppercase.
     *
     * @param start Start position to be replaced (inclusive).
     * @param end   End position to be replaced (exclusive).
     * @param text  Text to replace the given range.
     */
    @Override
    public final void replaceText(int start, int end, String text)
    {
        // Typed and pasted input pass through here, but text set with setText is not converted.
        // The text must be non-null.
        super.replaceText(start, end, text.toUpperCase());
    }
}
