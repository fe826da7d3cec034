/*
 * Bridges native text editing to an Android EditText laid over the GL surface view. Native code
 * calls beginEditing, changeAppearance, finishEditing and cancelEditing, and each one posts its
 * work to the UI thread. At most one EditingSession exists at a time, and calls whose handle does
 * not match it are ignored. A new field starts hidden and disabled; the first changeAppearance
 * places it, enables it, shows the keyboard and creates a transparent popup whose resizing reports
 * keyboard show and hide events to native code. Losing focus ends the session and sends the final
 * text, cancelling drops it without sending text, and selection geometry is reported in dp as the
 * field lays out.
 */
package co.ralnovan.chameleon.delegates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.DjinniRectF;
import co.ralnovan.generated.mediaPainter.DjinniVectorF2;
import co.ralnovan.generated.mediaPainter.DjinniVectorF4;
import co.ralnovan.generated.mediaPainter.HorizontalAlignment;
import co.ralnovan.generated.mediaPainter.Key;
import co.ralnovan.generated.mediaPainter.KeyboardType;
import co.ralnovan.generated.mediaPainter.ReturnKeyType;
import co.ralnovan.generated.mediaPainter.TextEntryDelegate;
import co.ralnovan.generated.mediaPainter.TextEntryInterface;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

public class TextEntry extends TextEntryDelegate {
    private static final String TAG = "TextEntry";

    /**
     * Links a native handle to its overlaid edit field, plus the width and alignment that
     * changeAppearance needs to position it; terminate casts the field's parent, so it must run
     * while the field is still attached.
     */
    class EditingSession {
        public long handle;
        public CustomEditText editText;
        float maxWidth;
        HorizontalAlignment alignment;

        void terminate() {
            ((ViewGroup) editText.getParent()).removeView( editText );
        }
    }

    /**
     * Replaced by beginEditing, and cleared by finishSession and updateActivity; null means no
     * edit is active.
     */
    EditingSession session;           // Active edit session (if any)
    WeakReference<MainActivity> activity;    // The main activity
    /**
     * Edit field that reports where its selection sits whenever its layout or its selection
     * changes.
     */
    class CustomEditText extends EditText {
        public CustomEditText(Context context) {
            super( context );
        }

        private void notifyOfSelectionChange() {
            try {
                if ( ( session != null ) && ( session.editText == CustomEditText.this ) ) {
                    // No layout exists before the first layout pass, so nothing is reported until
                    // then.
                    if ( getLayout() != null ) {
                        int selectionStart = getSelectionStart();
                        int selectionEnd = getSelectionEnd();
                        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
                        Layout layout = getLayout();
                        int topoffset = layout.getLineBaseline( 0 );
                        float selectionTop = pixelsToDp( layout.getLineBaseline( layout.getLineForOffset( selectionStart ) ) + fontMetrics.ascent - topoffset );
                        float selectionBottom = pixelsToDp( layout.getLineBaseline( layout.getLineForOffset( selectionEnd ) ) + fontMetrics.descent - topoffset );
                        float layoutHeight = pixelsToDp( layout.getHeight() );
                        TextEntryInterface.selectionChanged(
                                TextEntry.this.session.handle,
                                selectionTop,
                                selectionBottom,
                                layoutHeight );
                    }
                }
            }
            catch ( Throwable t ) {
                Crashlytics.logException( t );
            }
        }

        @Override
        protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
            super.onLayout( changed, left, top, right, bottom );
            // Layout changes such as wrapping or resizing can move the selection's lines without a
            // selection change, so both hooks report.
            notifyOfSelectionChange();
        }

        @Override
        protected void onSelectionChanged( int selStart, int selEnd ) {
            super.onSelectionChanged( selStart, selEnd );
            notifyOfSelectionChange();
        }
    }

    // this is not a real popup - we use it to get a callback on the keyboard appearing/disappearing and it's height
    class KeyboardDummy extends PopupWindow {
        /**
         * A zero-width, full-height transparent popup in ADJUST_RESIZE mode whose window shrinks
         * when the soft keyboard opens. It is shown at once over the GL view, so it can only be
         * built while the activity and its surface view are available.
         */
        KeyboardDummy() {
            setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
            setInputMethodMode( PopupWindow.INPUT_METHOD_NEEDED );
            setWidth( 0 );
            setHeight( WindowManager.LayoutParams.MATCH_PARENT );

            View contentView = new View( activity.get() );
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
            contentView.setLayoutParams( params );
            setContentView( contentView );
            final GLSurfaceView glView = activity.get().getSurfaceView();
            setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
            showAtLocation( glView, Gravity.NO_GRAVITY, 0, 0 );

            contentView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    Rect g = new Rect();
                    getContentView().getWindowVisibleDisplayFrame( r );
                    glView.getWindowVisibleDisplayFrame( g );

                    // If the popup's visible bottom is not above the GL window's, the keyboard is
                    // treated as hidden; keyboardShown lets each transition fire only once.
                    if ( r.bottom >= g.bottom ) {
                        if ( keyboardShown ) {
                            Crashlytics.log( Log.DEBUG, TAG, "KeyboardDummy : Triggering keyboard hidden event" );
                            TextEntryInterface.keyboardHidden();
                            keyboardShown = false;
                        }
                    } else if ( !keyboardShown ) {
                        // Example: a GL view 2000 px tall with a popup frame ending at 1200 px
                        // gives an 800 px keyboard, reported at density 2 as top 600 dp and height
                        // 400 dp.
                        int keyboardHeight = glView.getHeight() - r.bottom;
                        Crashlytics.log( Log.DEBUG, TAG, "KeyboardDummy : Triggering keyboard shown event at " + r.height() + " with height " + keyboardHeight );
                        TextEntryInterface.keyboardShown( pixelsToDp( r.bottom ), pixelsToDp( keyboardHeight ) );
                        keyboardShown = true;
                    }
                }
            } );
        }
    }

    /**
     * Created lazily on the first enable in changeAppearance and then reused across sessions;
     * dismissed and dropped by updateActivity and terminate.
     */
    KeyboardDummy keyboardDummy;
    boolean keyboardShown = false;  // The last known keyboard state to avoid triggering multiple events


    public TextEntry(IMediaPainterActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity.getActivity());
        // Registration lets native code drive this delegate; terminate releases it.
        TextEntryInterface.Register( this );
    }

    public void updateActivity(IMediaPainterActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity.getActivity());
        // The popup and session belonged to the old window. The popup is dismissed and both are
        // dropped without notifying the native side; the popup is recreated on the next edit.
        if ( keyboardDummy != null ) {
            keyboardDummy.dismiss();
        }
        keyboardDummy = null;
        session = null;
        keyboardShown = false;
    }

    public void terminate(){
        // Only the native registration and the popup are released; an active session and its field
        // are left as they are.
        TextEntryInterface.Release();

        if ( keyboardDummy != null ) {
            keyboardDummy.dismiss();
            keyboardDummy = null;
        }
    }

    /**
     * Converts using the display density, e.g. 10 dp at density 2.0 gives 20 px; both conversions
     * need the activity to still be alive.
     */
    float dpToPixels( float dp ) {
        return dp * activity.get().getResources().getDisplayMetrics().density;
    }

    float pixelsToDp( float pixels ) {
        return pixels / activity.get().getResources().getDisplayMetrics().density;
    }

    /**
     * Hides the keyboard through the session field's window token; HIDE_NOT_ALWAYS leaves a
     * keyboard opened explicitly by the user in place.
     */
    void dismissKeyboard() { //session must not be null
        ((InputMethodManager)( activity.get().getSystemService( Context.INPUT_METHOD_SERVICE ) )).hideSoftInputFromWindow( session.editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Does not notify native code; callers send finishEditing first when the text should be kept.
     */
    void finishSession() { // removes the edit field and triggers a re-render
        activity.get().getSurfaceView().requestRender();
        EditingSession finished = TextEntry.this.session;
        // The field is cleared before the view is removed, so a focus-change callback triggered by
        // the removal finds no matching session and does not report the text a second time.
        TextEntry.this.session = null;
        finished.terminate();
    }

    // called when text entry begins
    @Override
    public void beginEditing(final long handle, final String initialText, final String fontFileName,
                             final String fontStyle, final float fontSize,
                             final float maxWidthDp, final int maxLines,
                             final ReturnKeyType returnKeyType,
                             final KeyboardType keyboardType,
                             final HorizontalAlignment alignment
    )
    {
        // Runs on the UI thread because it creates views and attaches them to the hierarchy.
        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Typeface tf = Typeface.createFromAsset( activity.get().getAssets(), fontFileName );
                if ( session != null ) { //session still running? send the text and finish!
                    TextEntryInterface.finishEditing( session.handle, session.editText.getText().toString() );
                    finishSession();
                }

                // The new session becomes current only after any earlier one has been flushed, so
                // native code receives that session's final text before the new handle takes over.
                session = new EditingSession();
                session.handle = handle;
                session.maxWidth = maxWidthDp;
                session.alignment = alignment;
                session.editText = new CustomEditText( activity.get() );
                session.editText.setTypeface( tf );
                session.editText.setText( initialText );
                // maxLines only distinguishes 1 from anything else; any other value gives a
                // multi-line field with no line limit.
                if (maxLines == 1) {
                    session.editText.setMaxLines( 1 );
                }
                session.editText.setSingleLine( maxLines == 1 );
                session.editText.setVerticalScrollBarEnabled( false );
                // The placeholder red is replaced by the native colour on the first
                // changeAppearance.
                session.editText.setTextColor( Color.RED );
                if ( alignment == HorizontalAlignment.CENTRE ) {
                    session.editText.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                }
                session.editText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, fontSize );
                session.editText.setBackgroundColor( Color.TRANSPARENT );
                session.editText.setPadding( 0, 0, 0, 0 );
                // Pivot at the top-left corner so the rotation and scale applied in
                // changeAppearance turn around the translated corner.
                session.editText.setPivotX( 0 );
                session.editText.setPivotY( 0 );
                // Width is fixed to maxWidthDp in pixels and height wraps the content.
                session.editText.setLayoutParams( new RelativeLayout.LayoutParams( (int) dpToPixels( maxWidthDp ), RelativeLayout.LayoutParams.WRAP_CONTENT ) );
                session.editText.setGravity( Gravity.TOP );
                // Kept disabled and invisible until changeAppearance has positioned it; that
                // method uses isEnabled as its first-time flag.
                session.editText.setEnabled( false );
                session.editText.setVisibility( View.INVISIBLE );
                session.editText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                        // On a single-line field, Done is forwarded to native code as a RETURN key
                        // and consumed, and native code decides whether to finish; otherwise the
                        // event is left to the default handling.
                        if ( ( actionId == EditorInfo.IME_ACTION_DONE ) ) {
                            if ( ( session != null ) && ( session.editText == v ) ) {
                                if ( maxLines == 1 ) {
                                    TextEntryInterface.keyPressed( session.handle, Key.RETURN );
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                } );
                session.editText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange( View v, boolean hasFocus ) {
                        // Losing focus ends the session: the keyboard is hidden, the final text is
                        // sent, and the field is removed. finishEditing(handle) relies on this
                        // path by clearing focus.
                        if ( !hasFocus ) {
                            if ( ( session != null ) && ( session.editText == v ) ) {
                                dismissKeyboard();
                                TextEntryInterface.finishEditing( session.handle, session.editText.getText().toString() );
                                finishSession();
                            }
                        }
                    }
                } );

                // set input type
                if ( keyboardType == KeyboardType.EMAILADDRESS ) {
                    session.editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
                } else if ( keyboardType == KeyboardType.PASSWORD ) {
                    session.editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
                } else if ( keyboardType == KeyboardType.NUMERIC ) {
                    session.editText.setInputType( InputType.TYPE_CLASS_NUMBER );
                } else if ( keyboardType == KeyboardType.PHONE ) {
                    session.editText.setInputType( InputType.TYPE_CLASS_PHONE );
                } else {
                    // Plain text fields get the multi-line flag only when maxLines is not 1.
                    if ( maxLines != 1 ) {
                        session.editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
                    } else {
                        session.editText.setInputType( InputType.TYPE_CLASS_TEXT);
                    }
                }


                // The parent's clipping is turned off so the rotated, scaled and translated field
                // can draw outside its layout bounds, and it is brought in front of the GL view.
                final GLSurfaceView glView = activity.get().getSurfaceView();
                ((ViewGroup) glView.getParent()).setClipChildren( false );
                ((ViewGroup) glView.getParent()).setClipToPadding( false );
                ((ViewGroup) glView.getParent()).addView( session.editText );
                glView.getParent().bringChildToFront( session.editText );

                glView.requestRender();
            }
        } );
    }

    @Override
    public void changeAppearance(final long handle, final DjinniVectorF2 location, final float rotation,
                                 final float scale, final DjinniVectorF4 colour, final boolean requiresClipping,
                                 final DjinniRectF clippingRect)
    {
        activity.get().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Updates for a handle other than the current session's are ignored.
                if ( ( session != null ) && ( session.handle == handle ) ) {
                    final CustomEditText editText = TextEntry.this.session.editText;
                    // Radians to degrees, e.g. 1.5707964 becomes 90.
                    editText.setRotation( ( rotation * 180.0f ) / 3.1415927f );
                    editText.setScaleX( scale );
                    editText.setScaleY( scale );
                    // The vector maps as W alpha, X red, Y green, Z blue, each 0..1 scaled to
                    // 0..255 and truncated; (1, 0, 0, 0.5) gives argb(127, 255, 0, 0).
                    editText.setTextColor( Color.argb( (int) ( colour.getW() * 255.0f ), (int) ( colour.getX() * 255.0f ), (int) ( colour.getY() * 255.0f ), (int) ( colour.getZ() * 255.0f ) ) );
                    // Distance from the field's top to its baseline plus 1 dp, scaled, so that the
                    // location marks the baseline rather than the top edge. Example: ascent -30 px
                    // at density 3 and scale 1 gives 33 px.
                    float textBelowAnchorPoint = ( -editText.getPaint().getFontMetrics().ascent + dpToPixels( 1 ) ) * scale;
                    DjinniVectorF2 topLeft = location;
                    // For centred text the location is the centre, so for x = 200 dp and maxWidth
                    // = 100 dp the left edge becomes 150 dp.
                    if ( TextEntry.this.session.alignment == HorizontalAlignment.CENTRE ) {
                        // need to shift to the left by half the width
                        topLeft = new DjinniVectorF2( location.getX() - ( TextEntry.this.session.maxWidth / 2.0f ), location.getY() );
                    }

                    // Moves the top-left corner back by the baseline offset along the rotated up
                    // direction, (sin r, -cos r); at r = 0 with y = 100 dp at density 3 this gives
                    // 300 - 33 = 267 px.
                    editText.setTranslationX( dpToPixels( topLeft.getX() ) + (float) Math.sin( rotation ) * textBelowAnchorPoint );
                    editText.setTranslationY( dpToPixels( topLeft.getY() ) - (float) Math.cos( rotation ) * textBelowAnchorPoint );
                    if ( requiresClipping ) {
                        // The clip rectangle is converted to pixels and its vertical edges are
                        // shifted down by the same baseline offset that moved the field up.
                        editText.setClipBounds( new Rect( (int) dpToPixels( clippingRect.getMin().getX() ), (int) ( dpToPixels( clippingRect.getMin().getY() ) + textBelowAnchorPoint ), (int) dpToPixels( clippingRect.getMax().getX() ), (int) ( dpToPixels( clippingRect.getMax().getY() ) + textBelowAnchorPoint ) ) );
                    } else {
                        editText.setClipBounds( null );
                    }
                    // The relayout triggers onLayout, which reports the selection position for the
                    // new appearance.
                    editText.requestLayout();

                    if ( !editText.isEnabled() ) {
                        // first time initialisation only
                        editText.setEnabled( true );
                        editText.setVisibility( View.VISIBLE );
                        // Focus is taken from touch so the field can receive input and the soft
                        // keyboard can attach to it.
                        editText.requestFocusFromTouch();

                        InputMethodManager imm = (InputMethodManager) activity.get().getSystemService( Context.INPUT_METHOD_SERVICE );
                        if ( keyboardDummy == null ) {
                            keyboardDummy = new KeyboardDummy(); // needed to receive callback when keyboard changes
                        }
                        imm.showSoftInput( editText, InputMethodManager.SHOW_IMPLICIT );
                        // Posted so the caret is moved to the end only after the text has been
                        // applied; any failure is logged.
                        editText.post( new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    editText.setSelection( editText.getText().length() );
                                }
                                catch( Throwable e ) {
                                    Crashlytics.logException( e );
                                }
                            }
                        } );                     // set the caret to the end in post
                    }
                }
            }

        });
    }

    @Override
    public void finishEditing( final long handle ) {
        // Only clears focus; the focus listener then hides the keyboard, sends the text and
        // removes the field.
        activity.get().runOnUiThread( new Runnable() {

            @Override
            public void run() {
                if ( ( session != null ) && ( session.handle == handle ) ) {
                    session.editText.clearFocus();
                }
            }

        } );
    }

    @Override
    public void cancelEditing( final long handle ) {
        // Removes the field and hides the keyboard without sending the text back to native code.
        activity.get().runOnUiThread( new Runnable() {

            @Override
            public void run() {
                if ( ( session != null ) && ( session.handle == handle ) ) {
                    dismissKeyboard();
                    finishSession();
                }
            }

        } );
    }
}
