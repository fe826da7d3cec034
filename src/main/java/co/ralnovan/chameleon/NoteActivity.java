/*
 * A note editor that returns edited text to its caller. It reads the note, project name and
 * thumbnail file name from the intent extras. It then switches the text field between a preview
 * mode, where links are detected and a tap starts editing, and an edit mode, where links are
 * stripped, the cursor goes to the tapped spot and the keyboard opens. Preview starts when the
 * note is non-empty at launch and whenever the keyboard hides. Done or Back hides the keyboard,
 * scrolls to the top, writes a square PNG of the note to the thumbnail file and returns the text
 * under "note" with RESULT_OK.
 */
package co.ralnovan.chameleon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import co.ralnovan.chameleon.delegates.FontManager;
import co.ralnovan.generated.mediaPainter.TypefaceInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class NoteActivity extends Activity {
    private EditText noteEditText;
    private ScrollView scrollView;
    /**
     * Where the last finger-down landed, kept so startEditing can put the cursor at the tapped
     * character.
     */
    private Point lastTouchPoint;
    /**
     * Relative to the app's files directory.
     */
    private String thumbnailFilename;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_view);

        Bundle extras = getIntent().getExtras();
        // With no extras the layout is shown but nothing is wired, including the done button;
        // Back then just closes it.
        if(extras == null) {
            return;
        }

        // The note must not be null, because isEmpty is called on it below.
        String note = extras.getString("note");
        String project = extras.getString("project");
        thumbnailFilename = extras.getString("thumbnail");

        noteEditText = findViewById(R.id.note_content);
        scrollView = findViewById(R.id.note_scroll_view);

        TextView projectLabel = findViewById(R.id.projectLabel);

        ImageButton doneButton = findViewById(R.id.doneButton);

        /*
         * You can't hide a button if you want it to keep its alignment.  You can, however,
         * make it invisible. Invisible things don't respond to touch events.
         */
        ImageButton dummyButton = findViewById(R.id.dummyButton);

        noteEditText.setText(note);
        projectLabel.setText(project);
        dummyButton.setVisibility(View.INVISIBLE);


        // Font file names come from the generated TypefaceInterface and are loaded through
        // FontManager.
        Typeface medium = FontManager.getFont(TypefaceInterface.getRegularFontFile(), this);
        Typeface bold = FontManager.getFont(TypefaceInterface.getBoldFontFile(), this);

        noteEditText.setTypeface(medium);
        projectLabel.setTypeface(bold);

        // Records the touch-down position only. Returning false lets the EditText go on handling
        // the touch, so clicks and selection still work.
        noteEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int X = (int)event.getX();
                int Y = (int)event.getY();

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.i("TAG", "touched down");

                    lastTouchPoint.x = X;
                    lastTouchPoint.y = Y;
                }

                return false;
            }
        });

        // Assigned while still in onCreate, before any touch can be dispatched to the listener
        // that writes into it.
        lastTouchPoint = new Point(0, 0);

        // An empty note opens straight into editing; existing text opens in preview so its links
        // can be tapped.
        if(note.isEmpty()) {
            noteEditText.requestFocus();
        } else {
            startPreviewing();
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishedEditing();
            }
        });

        // Hiding the keyboard ends edit mode and turns links back on.
        KeyboardVisibilityEvent.setEventListener(this,
            new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    if(!visible) {
                        startPreviewing();
                    }
                }
            }
        );
    }

    /**
     * The bitmap is at least as tall as it is wide, so cropToSquare always has a full square to
     * cut. When called from finishedEditing the scroll offsets are already zero.
     */
    private Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(view.getWidth(), view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        canvas.save();
        return bitmap;
    }

    /**
     * Cuts the top-left square with side min(width, height). A 1080x1920 bitmap becomes its top
     * 1080x1080.
     */
    private Bitmap cropToSquare(Bitmap bitmap) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        return Bitmap.createBitmap(bitmap, 0, 0, newWidth, newWidth);
    }

    /**
     * Overwrites the thumbnail file. Failures are only printed, so the result is still returned;
     * the stream is closed in finally either way.
     */
    private void generateThumbnail() {
        FileOutputStream out = null;
        try{
            String path = getFilesDir() + File.separator + thumbnailFilename;
            out = new FileOutputStream(path);

            Bitmap bitmap = screenShot(scrollView);
            bitmap = cropToSquare(bitmap);

            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                if (out != null){
                    out.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Links become clickable spans, and the field is made unfocusable so a tap fires the click
     * listener, which switches to editing, instead of opening the keyboard.
     */
    private void startPreviewing() {
        noteEditText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
        Linkify.addLinks(noteEditText, Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);

        noteEditText.setFocusable(false);
        noteEditText.setFocusableInTouchMode(false);
        noteEditText.setClickable(true);

        noteEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditing();
            }
        });
    }

    private void startEditing() {
        // URL spans are then removed by hand so a tap in edit mode places the cursor instead of
        // following a link.
        Linkify.addLinks(noteEditText, 0);
        Spannable spans = noteEditText.getText();
        URLSpan[] urlSpans = spans.getSpans(0, spans.length(), URLSpan.class);

        for(URLSpan urlSpan:urlSpans){
            spans.removeSpan(urlSpan);
        }

        noteEditText.setFocusable(true);
        noteEditText.setFocusableInTouchMode(true);
        noteEditText.setClickable(true);

        noteEditText.requestFocus();
        noteEditText.setCursorVisible(true);

        Layout layout = noteEditText.getLayout();

        // Touch coordinates are view-relative, so the padding is taken off and the scroll added to
        // reach layout coordinates. For example, y=200 with no padding and scrollY=50 looks up
        // line position 250.
        float x = lastTouchPoint.x - noteEditText.getTotalPaddingLeft() + noteEditText.getScrollX();
        int line = layout.getLineForVertical((int)(lastTouchPoint.y - noteEditText.getTotalPaddingTop() + noteEditText.getScrollY()));
        int offset = layout.getOffsetForHorizontal(line, x);
        noteEditText.setSelection(offset);

        // Cleared so later taps act as normal edit taps rather than re-entering startEditing.
        noteEditText.setOnClickListener(null);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard for the newly focused field.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private void finishedEditing() {
        // The last step, run two posts later: the thumbnail is captured only after the keyboard is
        // hidden and the view is scrolled to the top.
        final Runnable closeActivity = new Runnable() {
            @Override
            public void run() {
                generateThumbnail();

                Intent returnIntent = new Intent();
                // The current text is returned under the same "note" key the caller used in its
                // extras.
                returnIntent.putExtra("note", noteEditText.getText().toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        };

        final Runnable hideKeyboardAndClose = new Runnable() {
            @Override
            public void run() {
                // Turn off the scrollbars immediately (they turn on when we scroll,
                // and they stick around when the keyboard disappears until they next
                // fade  out on their own.
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setHorizontalScrollBarEnabled(false);
                noteEditText.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);

                // It takes a frame to do things and I don't know which part does
                // what. This smooths it out enough.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                        scrollView.post(closeActivity);
                    }
                });
            }
        };

        // The whole close-down is queued on the scroll view, and each step queues the next, so
        // each change is laid out before the next step runs.
        scrollView.post(hideKeyboardAndClose);
    }

    @Override
    public void onBackPressed() {
        // scrollView is null only when onCreate returned early without extras; in that case Back
        // just closes. Otherwise Back saves the note the same way Done does.
        if (scrollView == null) {
            super.onBackPressed();
        } else {
            finishedEditing();
        }
    }
}
