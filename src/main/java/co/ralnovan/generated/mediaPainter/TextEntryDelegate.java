/*
 * Declares abstract text-field callbacks, each keyed by a long session handle. beginEditing
 * supplies the text, font, width and line limits, and keyboard setup. changeAppearance supplies
 * position, rotation, scale, colour and optional clipping. finishEditing and cancelEditing take
 * only the handle.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to TextEntryInterface.Register.
 */
public abstract class TextEntryDelegate {
    public abstract void beginEditing(long handle, String initialText, String fontFileName, String fontStyle, float fontSize, float maxWidth, int maxLines, ReturnKeyType returnKeyType, KeyboardType keyboardType, HorizontalAlignment alignment);

    public abstract void changeAppearance(long handle, DjinniVectorF2 location, float rotation, float scale, DjinniVectorF4 colour, boolean requiresClipping, DjinniRectF clippingRect);

    public abstract void finishEditing(long handle);

    public abstract void cancelEditing(long handle);
}
