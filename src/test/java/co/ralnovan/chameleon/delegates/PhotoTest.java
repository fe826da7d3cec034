/*
 * Drives the photo delegate as the native library would. selectPhoto starts a pick for a result,
 * the test answers it through the shadow activity, and an Answers handler records what comes back.
 * A picked content URI must arrive as a file path whose bytes match the registered stream, and a
 * cancel must arrive as a single "cancel" entry. resizePhoto must shrink a JPEG built with EXIF
 * tags to 1920x1080 and keep those tags, and it must refuse a PNG without writing any output.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.PhotoDelegate;
import co.ralnovan.generated.mediaPainter.PhotoHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /** Plays the native library's handler: "cancel" stands for selectPhotoCancel(). */
    static class Answers extends PhotoHandler {
        /**
         * Callbacks are kept in arrival order, so tests can check both what was sent and that it
         * was sent only once.
         */
        final List<String> received = new ArrayList<>();

        @Override
        public void selectPhotoComplete(String path) {
            received.add(path);
        }

        @Override
        public void selectPhotoCancel() {
            received.add("cancel");
        }
    }

    private MainActivity main;
    private PhotoDelegate photo;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty received list.
     */
    private final Answers answers = new Answers();

    @Before
    public void startApp() {
        main = AppRun.start();
        photo = AppRun.delegate(PhotoDelegate.class);
    }

    /**
     * Starts the pick and returns the intent the delegate launched for a result. receiveResult
     * later needs that same intent to route the answer back.
     */
    private ShadowActivity.IntentForResult selectPhoto() {
        photo.selectPhoto(answers);
        AppRun.idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static TiffOutputField ascii(TagInfo tag, String value) {
        // TIFF ASCII fields end in a NUL, so the count includes the extra byte. "Test camera" has
        // 11 characters, so its count is 12.
        byte[] bytes = (value + "\0").getBytes(StandardCharsets.US_ASCII);
        return new TiffOutputField(tag, TiffConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
    }

    /** A 2400x1600 JPEG whose EXIF names its camera and the photo. */
    private File cameraJpeg(File dir) throws Exception {
        // A black 2400x1600 image is first encoded plainly. Its bytes are then rewritten with the
        // EXIF set added, without re-encoding the pixels.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(ascii(TiffConstants.TIFF_TAG_MAKE, "Test camera"));
        exif.getOrCreateExifDirectory().add(ascii(TiffConstants.EXIF_TAG_IMAGE_UNIQUE_ID, "photo-0042"));
        File jpeg = new File(dir, "camera.jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, exif);
        }
        return jpeg;
    }

    @Test
    public void aPickedImageReachesTheHandlerAsAFile() throws Exception {
        ShadowActivity.IntentForResult request = selectPhoto();
        // The started intent wraps the pick request under EXTRA_INTENT, so the action and type are
        // read from the inner intent.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Only these bytes matter: they are served through the content resolver under this URI and
        // must reach a file unchanged.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppRun.idle();

        assertEquals(1, answers.received.size());
        assertArrayEquals(image, Files.readAllBytes(new File(answers.received.get(0)).toPath()));
    }

    @Test
    public void aCancelledPickIsAnsweredAsCancelled() {
        shadowOf(main).receiveResult(selectPhoto().intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        assertEquals(Collections.singletonList("cancel"), answers.received);
    }

    @Test
    public void aJpegIsResizedToThePhotoResolutionKeepingItsExif() throws Exception {
        File resized = new File(main.getCacheDir(), "resized.jpg");
        assertTrue(photo.resizePhoto(cameraJpeg(main.getCacheDir()).getPath(), resized.getPath()));

        BufferedImage image = ImageIO.read(resized);
        // The input is 3:2, but the output is 1920x1080, so the result is held to that size rather
        // than to the source's proportions.
        assertEquals(1920, image.getWidth());
        assertEquals(1080, image.getHeight());
        JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(resized);
        // Values are trimmed before comparing, so trailing NULs or spaces around the stored text
        // are ignored.
        assertEquals("Test camera", exif.findEXIFValue(TiffConstants.TIFF_TAG_MAKE).getStringValue().trim());
        assertEquals("photo-0042", exif.findEXIFValue(TiffConstants.EXIF_TAG_IMAGE_UNIQUE_ID).getStringValue().trim());
    }

    @Test
    public void anyOtherTypeIsNotResized() throws Exception {
        File png = new File(main.getCacheDir(), "plan.png");
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "png", png);
        File resized = new File(main.getCacheDir(), "plan-resized.png");

        // Only the JPEG is resized. For this PNG the call returns false and leaves the target path
        // absent.
        assertFalse(photo.resizePhoto(png.getPath(), resized.getPath()));
        assertFalse(resized.exists());
    }
}
