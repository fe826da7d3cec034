/*
 * Configures Android camera preview and picture sizes and turns a captured JPEG into a resized
 * copy that keeps the source EXIF metadata. AsyncPhotoTask receives an output path and raw JPEG
 * bytes and writes the bytes to a fixed file in the app's files directory. It then calls
 * resizeJpegWithExif, which uses calculateSampleSize for a subsampled decode, crops and scales to
 * the device's desired resolution and writes the destination. After that, copyExifData merges the
 * source EXIF into the new file through a temporary file. The task's result is reported to
 * VideoCapture as a boolean on the main thread.
 */
package co.ralnovan.chameleon.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import co.ralnovan.chameleon.DesiredPhotoResolution;
import co.ralnovan.chameleon.DeviceProfile;
import co.ralnovan.chameleon.MainApplication;
import co.ralnovan.chameleon.delegates.VideoCapture;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.BinaryConstants;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class CameraUtils {

	private static final String TAG = "CameraUtils";

	/**
	 * Attempts to find a preview size that matches the provided width and
	 * height (which specify the dimensions of the encoded video). If it fails
	 * to find a match it just uses the preferred preview size for video.
	 */
	public static void choosePreviewSize( Camera.Parameters parms, int width, int height ) {
		Crashlytics.log( Log.DEBUG, TAG, "choosePreviewSize : Started" );

		Size ppsfv = parms.getPreferredPreviewSizeForVideo();
		Crashlytics.log( Log.DEBUG, TAG, "choosePreviewSize : Requested size for video is " + width + "x" + height );
		if ( ppsfv != null ) {
			Crashlytics.log( Log.DEBUG, TAG, "choosePreviewSize : Camera preferred preview size for video is " + ppsfv.width + "x" + ppsfv.height );
		}
		// The full supported list is logged in its own loop before matching, because the matching
		// loop returns on the first hit.
		for ( Size size : parms.getSupportedPreviewSizes() ) {
			Crashlytics.log( Log.DEBUG, TAG, "choosePreviewSize : supported: " + size.width + "x" + size.height );
		}
		// Only an exact width and height match is accepted, so a request of 1280x720 does not
		// match 1280x960 even if that size is supported.
		for ( Size size : parms.getSupportedPreviewSizes() ) {
			if ( size.width == width && size.height == height ) {
				parms.setPreviewSize( width, height );
				return;
			}
		}
		Crashlytics.log( Log.DEBUG, TAG, "choosePreviewSize : Unable to set preview size to " + width + "x" + height );
		// If nothing matched and the camera reports no preferred video size, the preview size
		// stays whatever the parameters already held.
		if ( ppsfv != null ) {
			parms.setPreviewSize( ppsfv.width, ppsfv.height );
		}
	}

	/**
	 * Attempts to find the smallest photo size that is at least the requested
	 * width and height. If it fails to find a match it just uses the widest
	 * photo size the device supports.
	 */
	public static void choosePhotoSize( Camera cam, Camera.Parameters parms, int photoWidth, int photoHeight ) {
		Crashlytics.log( Log.DEBUG, TAG, "choosePhotoSize : Build.DEVICE = " + Build.DEVICE );

		// For these Build.DEVICE values the picture size is left as the parameters already hold
		// it.
		if ( Build.DEVICE.equals( "flo" ) || Build.DEVICE.equals( "deb" ) ) {
			Crashlytics.log( Log.DEBUG, TAG, "choosePhotoSize : Device is a Nexus 7, so skipping setting photo size" );
		} else {
			List<Size> photoSizeList = parms.getSupportedPictureSizes();

			// Initalize the final size to a resolution that is too large
			Size finalPhotoSize = cam.new Size( 1000000, 1000000 );
			// Loop through to try and find a valid size
			for ( int i = 0; i < photoSizeList.size(); i++ ) {
				// A candidate replaces the current best only when both its width and height meet
				// the request and both are strictly smaller than the best's. The result can
				// therefore depend on list order. For a 1280x720 request over [1920x1080,
				// 1600x1200, 1280x960], 1920x1080 is taken first, 1600x1200 is skipped because
				// 1200 is not below 1080, and 1280x960 wins.
				if ( photoSizeList.get( i ).width >= photoWidth && photoSizeList.get( i ).width < finalPhotoSize.width ) {
					if ( photoSizeList.get( i ).height >= photoHeight && photoSizeList.get( i ).height < finalPhotoSize.height ) {
						Crashlytics.log( Log.DEBUG, TAG, "choosePhotoSize : found size to " + photoSizeList.get( i ).width + "x" + photoSizeList.get( i ).height );
						finalPhotoSize = photoSizeList.get( i );
					}
				}
			}
			// If we were unable to set a proper size then set to the widest
			// photo
			// size the device supports
			if ( finalPhotoSize.width == 1000000 || finalPhotoSize.height == 1000000 ) {
				Crashlytics.log( Log.DEBUG, TAG, "choosePhotoSize : ERROR - photo size not set " + finalPhotoSize.width + "x" + finalPhotoSize.height );
				Crashlytics.log( Log.DEBUG, TAG, "choosePhotoSize : setting photo size to device max" );
				// Falls back to the largest width, keeping the first of equal widths since the
				// comparison is strict. This needs at least one supported size, because get(0) is
				// read unconditionally.
				finalPhotoSize = photoSizeList.get( 0 );
				for ( int i = 0; i < photoSizeList.size(); i++ ) {
					if ( photoSizeList.get( i ).width > finalPhotoSize.width ) {
						finalPhotoSize = photoSizeList.get( i );
					}
				}
			}
			Crashlytics.log( Log.DEBUG, TAG, "choosePhotoSize : setting photo size to " + finalPhotoSize.width + "x" + finalPhotoSize.height );
			parms.setPictureSize( finalPhotoSize.width, finalPhotoSize.height );
		}
	}

	/**
	 * Expects options already filled by a bounds-only decode and returns a power of two for
	 * inSampleSize. For a 4000x3000 image and a 1280x720 request, the halves are 2000x1500. With a
	 * sample of 1, 2000 >= 1280 and 1500 >= 720, so the sample becomes 2. With 2, 1000 < 1280
	 * stops the loop and 2 is returned, giving a 2000x1500 decode that still covers the request.
	 * An image no larger than the request gets 1.
	 */
	public static int calculateSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ( height > reqHeight || width > reqWidth ) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ( (halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth ) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}


	/**
	 * Resizes the source to the device's desired photo resolution, writes it to destImagePath as a
	 * quality-100 JPEG and then copies the EXIF data across. Returns false only when decoding,
	 * scaling or writing the image fails.
	 */
	@SuppressWarnings("deprecation")
	public static boolean resizeJpegWithExif( String srcImagePath, String destImagePath ) {
		Bitmap srcImage;
		int imageWidth;
		int imageHeight;
		String mimeType;

		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : Resizing jpeg :" );
		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :    Src    :" + srcImagePath );
		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :    dest   :" + destImagePath );

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first decode only fills outWidth, outHeight and outMimeType; no pixel memory is
		// allocated.
		BitmapFactory.decodeFile( srcImagePath, options );

		imageHeight = options.outHeight;
		imageWidth = options.outWidth;
		mimeType = options.outMimeType;
		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     Src imageWidth  :" + imageWidth );
		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     Src imageHeight :" + imageHeight );

		// desired final width and height

		DesiredPhotoResolution desPhotoResolution = DeviceProfile.getDesiredPhotoResolutionForDevice();

		int photoWidth = desPhotoResolution.width;
		int photoHeight = desPhotoResolution.height;

		// For a portrait source the target is swapped, so a desired 1920x1080 becomes 1080x1920
		// for a 3000x4000 source, keeping the crop in the source's orientation.
		if ( imageHeight > imageWidth ) {
			photoWidth = desPhotoResolution.height;
			photoHeight = desPhotoResolution.width;
		}

		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :    width  :" + photoWidth );
		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :    height :" + photoHeight );

		// Computed against the possibly swapped target, using the source bounds read above.
		options.inSampleSize = calculateSampleSize( options, photoWidth, photoHeight );
		Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     sampleSize :" + options.inSampleSize );

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		try {
			// The source already has the desired size, so decode it without scaling
			if ( ( imageWidth == photoWidth ) && ( imageHeight == photoHeight ) ) {
				Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : Scaled size is same as original, so not scaling" );
				srcImage = BitmapFactory.decodeFile( srcImagePath, options );
			} else if ( options.inSampleSize == 1 ) {
				// With a sample size of one, decode once and extract the
				// desired size directly
				Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : Sample size is one so no need for 2 pass compress" );
				// extractThumbnail scales and centre-crops to exactly photoWidth x photoHeight, so
				// the output matches the target even when the aspect ratios differ.
				srcImage = ThumbnailUtils.extractThumbnail( BitmapFactory.decodeFile( srcImagePath, options ), photoWidth, photoHeight );
			} else {
				// Use a two pass compress, first decode the image and then
				// extract it
				srcImage = BitmapFactory.decodeFile( srcImagePath, options );
				Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     scaled imageWidth  :" + srcImage.getWidth() );
				Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     scaled imageHeight :" + srcImage.getHeight() );
				// A subsampled decode yields the source dimensions divided by the sample, such as
				// 2000x1500 for a 4000x3000 source at sample 2. That rarely equals the target, so
				// a second crop-and-scale pass brings it to, for example, 1280x720.
				if ( srcImage.getWidth() != photoWidth || srcImage.getHeight() != photoHeight ) {
					Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : Need to do additional scale" );
					srcImage = ThumbnailUtils.extractThumbnail( srcImage, photoWidth, photoHeight );
				}

			}
			Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     final imageWidth  :" + srcImage.getWidth() );
			Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif :     final imageHeight :" + srcImage.getHeight() );

		} catch ( Throwable t ) {
			Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : ERROR - failed to resize jpeg" );
			t.printStackTrace();
			Crashlytics.logException( t );
			return false;
		}
		// Open output file
		File destFile = new File( destImagePath );

		// Save the output bitmap as a jpeg and compress the file
		FileOutputStream out;
		try {
			// Opened outside the try-with-resources so that a missing directory or an unwritable
			// path returns false before anything is written.
			out = new FileOutputStream( destFile );
		} catch ( FileNotFoundException e ) {
			Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : FileNotFoundException " );
			e.printStackTrace();
			Crashlytics.logException( e );
			return false;
		}
		// The effectively final stream is used as the resource, so it is closed after the compress
		// and flush, or after an IOException.
		try ( out ) {
			srcImage.compress( Bitmap.CompressFormat.JPEG, 100, out );
			out.flush();
		} catch ( IOException e ) {
			Crashlytics.log( Log.DEBUG, TAG, "resizeJpegWithExif : IOException " );
			e.printStackTrace();
			Crashlytics.logException( e );
			return false;
		}

		// Copy exif data from source to destination file, except the dimension
		// and resolution tags, which must match the scaled bitmap

		List<TagInfo> sublist = new ArrayList<TagInfo>();
		sublist.add( ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT );
		sublist.add( ExifTagConstants.EXIF_TAG_IMAGE_WIDTH );
		sublist.add( ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH );
		sublist.add( ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH );
		sublist.add( ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT_IFD0 );
		sublist.add( ExifTagConstants.EXIF_TAG_IMAGE_WIDTH_IFD0 );
		sublist.add( ExifTagConstants.EXIF_TAG_XRESOLUTION );
		sublist.add( ExifTagConstants.EXIF_TAG_YRESOLUTION );
		// The boolean from copyExifData is not checked, so the resized JPEG is kept and true is
		// returned even if the metadata could not be copied.
		CameraUtils.copyExifData( new File( srcImagePath ), new File( destImagePath ), sublist );

		return true;
	}

	/**
	 * Builds an EXIF output set from srcFile, merges it into destFile's existing set directory by
	 * directory and rewrites destFile's metadata losslessly. Tags in filterTags are dropped rather
	 * than copied. Returns false on a byte-order mismatch or any read, write or IO exception.
	 */
	public static boolean copyExifData( File srcFile, File destFile, List<TagInfo> filterTags ) {
		Crashlytics.log( Log.DEBUG, TAG, "copyExifData : Started" );
		File tmpFile = null;
		OutputStream os = null;
		String destFilePath = destFile.getAbsolutePath() + ".tmp";

		try {
			tmpFile = new File( destFilePath );

			// The source defaults to Intel byte order when it has no EXIF. The destination then
			// defaults to the source's order, so a destination without EXIF always agrees with it.
			TiffOutputSet tos = getSanselanOutputSet( srcFile, BinaryConstants.BYTE_ORDER_INTEL );
			TiffOutputSet oldTos = getSanselanOutputSet( destFile, tos.byteOrder );

			if ( tos.byteOrder != oldTos.byteOrder ) {
				return false;
			}

			// ALWAYS create an EXIF directory, as ExifRewriter will ALWAYS write
			// an EXIF directory.
			oldTos.getOrCreateExifDirectory();

			List<TiffOutputDirectory> outputDirectories = tos.getDirectories();

			for ( int i = 0; i < outputDirectories.size(); i++ ) {
				TiffOutputDirectory directory = outputDirectories.get( i );
				// Directories are paired by type, for example IFD0 or EXIF. A null result means
				// the directory could not be added, and its fields are skipped.
				TiffOutputDirectory outDir = getOrCreateExifDirectory( oldTos, directory );
				if ( outDir != null ) {
					List<TiffOutputField> fields = directory.getFields();

					for ( int j = 0; j < fields.size(); j++ ) {
						TiffOutputField field = fields.get( j );

						// A filtered tag present in the source is also removed from the
						// destination directory, so neither the source value nor any value already
						// in the resized file survives.
						if ( filterTags != null && filterTags.contains( field.tagInfo ) ) {
							outDir.removeField( field.tagInfo );
							continue;
						} else {
							Crashlytics.log( Log.DEBUG, TAG, "copyExifData :     exif name :" + field.tagInfo.name );
							// Removing first lets the source value replace any existing field with
							// the same tag instead of sitting beside it.
							outDir.removeField( field.tagInfo );
							outDir.add( field );
						}
					}
				}
			}

			os = new BufferedOutputStream( new FileOutputStream( tmpFile ) );
			// The image data is read from destFile and written with the merged metadata to the
			// temporary file, because destFile cannot be overwritten while it is being read.
			new ExifRewriter().updateExifMetadataLossless( destFile, os, oldTos );
			os.close();

			// The temporary file replaces destFile only after destFile is deleted. If the delete
			// fails, destFile keeps the resized image without the copied EXIF, and the finally
			// block removes the temporary file.
			if ( destFile.delete() ) {
				tmpFile.renameTo( destFile );
			}
			return true;
		} catch ( ImageReadException ire ) {
			Crashlytics.log( Log.DEBUG, TAG, "copyExifData : ImageReadException " );
			ire.printStackTrace();
			Crashlytics.logException( ire );
		} catch ( ImageWriteException iwe ) {
			Crashlytics.log( Log.DEBUG, TAG, "copyExifData : ImageReadException " );
			iwe.printStackTrace();
			Crashlytics.logException( iwe );
		} catch ( IOException ioe ) {
			Crashlytics.log( Log.DEBUG, TAG, "copyExifData : ImageReadException " );
			ioe.printStackTrace();
			Crashlytics.logException( ioe );
		} finally {
			// On the success path the stream was already closed above; this close matters when an
			// exception left it open.
			if ( os != null ) {
				try {
					os.close();
				} catch ( IOException ioe ) {
					Crashlytics.log( Log.DEBUG, TAG, "copyExifData : IOException " );
					ioe.printStackTrace();
					Crashlytics.logException( ioe );
				}

			}

			// Runs on every exit path, including the byte-order return. After a successful rename
			// the temporary file no longer exists, so nothing is deleted.
			if ( tmpFile != null ) {
				if ( tmpFile.exists() ) {
					tmpFile.delete();
				}
			}
		}

		return false;
	}

	/**
	 * Returns the file's EXIF as an editable output set. If there is none, it returns an empty set
	 * using the byte order from the TIFF header when EXIF was parsed, or defaultByteOrder
	 * otherwise. The cast assumes Sanselan reads the file as a JPEG.
	 */
	private static TiffOutputSet getSanselanOutputSet( File file, int defaultByteOrder ) throws IOException, ImageReadException, ImageWriteException {
		TiffImageMetadata tiffImageMetadata = null;
		TiffOutputSet outputSet = null;

		JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata( file );

		if ( null != metadata ) {
			tiffImageMetadata = metadata.getExif();

			if ( null != tiffImageMetadata ) {
				outputSet = tiffImageMetadata.getOutputSet();
			}
		}

		if ( null == outputSet ) {
			final int byteOrder = null != tiffImageMetadata ? tiffImageMetadata.contents.header.byteOrder : defaultByteOrder;
			outputSet = new TiffOutputSet( byteOrder );
		}

		return outputSet;
	}

	/**
	 * Looks up the directory of the same type in outputSet and adds an empty one of that type when
	 * absent, whatever the type is. Returns null if adding fails.
	 */
	private static TiffOutputDirectory getOrCreateExifDirectory( TiffOutputSet outputSet, TiffOutputDirectory outputDirectory ) {
		Crashlytics.log( Log.DEBUG, TAG, "TiffOutputDirectory : Started" );
		TiffOutputDirectory exif = null;
		exif = outputSet.findDirectory( outputDirectory.type );

		if ( exif == null ) {
			exif = new TiffOutputDirectory( outputDirectory.type );

			try {
				outputSet.addDirectory( exif );
			} catch ( ImageWriteException iwe ) {
				Crashlytics.log( Log.DEBUG, TAG, "getOrCreateExifDirectory : ImageWriteException " );
				iwe.printStackTrace();
				Crashlytics.logException( iwe );
				exif = null;
			}
		}

		return exif;
	}

	/**
	 * Writes the raw jpeg (input[1]) to a temporary file, then resizes it into
	 * the output path given as UTF-8 bytes in input[0].
	 */
	public static class AsyncPhotoTask extends AsyncTask<byte[], Void, Integer> {

		/**
		 * Runs off the main thread. It returns 0 when the raw bytes were written and the resize
		 * succeeded, and 1 on any failure.
		 */
		@Override
		protected Integer doInBackground( byte[]... input ) {
			Crashlytics.log( Log.DEBUG, TAG, "AsyncPhotoTask : AsyncPhotoTask Executed " );

			File nativeFile = null;
			try {
				// UTF-8 is a charset every Java platform must support, so this catch only
				// satisfies the checked exception.
				nativeFile = new File( new String( input[0], "UTF-8" ) );
			} catch ( UnsupportedEncodingException e ) {
				Crashlytics.log( Log.DEBUG, TAG, "AsyncPhotoTask : UnsupportedEncodingException " );
				e.printStackTrace();
				Crashlytics.logException( e );
				return 1;
			}

			// The same file name is used on every run, so each task overwrites the previous raw
			// capture before resizing it into the output path.
			File jpegFile = new File( MainApplication.getInstance().getFilesDir(), "mp_resized.jpg" );
			Crashlytics.log( Log.DEBUG, TAG, "AsyncPhotoTask : jpegFile: " + jpegFile.getAbsolutePath() );
			Crashlytics.log( Log.DEBUG, TAG, "AsyncPhotoTask : outputFile: " + nativeFile.getAbsolutePath() );

			try {
				if ( !jpegFile.exists() ) {
					jpegFile.createNewFile();
				}
				// Opening the stream truncates any earlier contents, so only the current capture's
				// bytes are in the file.
				try ( FileOutputStream fos = new FileOutputStream( jpegFile ) ) {
					fos.write( input[1] );
				}
			} catch ( Exception ex ) {
				Crashlytics.log( Log.DEBUG, TAG, "AsyncPhotoTask : Exception " );
				ex.printStackTrace();
				Crashlytics.logException( ex );
				return 1; // Return some error
			}

			// Resize the jpeg to the device's desired photo resolution; a picture that can't be
			// resized is a failure
			return CameraUtils.resizeJpegWithExif( jpegFile.getAbsolutePath(), nativeFile.getAbsolutePath() ) ? 0 : 1;
		}

		/**
		 * Runs on the main thread after doInBackground and maps the 0/1 result to the boolean
		 * VideoCapture expects.
		 */
		@Override
		protected void onPostExecute( Integer result ) {

			if ( result == 0 ) {
				VideoCapture.captureStillImageCompletedStatic( true );
			} else {
				VideoCapture.captureStillImageCompletedStatic( false );
			}
		}
	}
}
