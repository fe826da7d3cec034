/*
 * Two static native calls: Register takes a NotesDelegate, Release takes nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class NotesInterface {
    // abstract class static method
    public static native void Register(NotesDelegate delegate);

    public static native void Release();
}
