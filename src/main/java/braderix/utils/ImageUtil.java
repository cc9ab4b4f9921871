/*
 * Static helpers for chat images. The text helpers find, split and read image tags in message
 * text; the bitmap helpers decode bitmaps from resources, files and streams with memory-saving
 * options, then scale, grey, round or rotate them, and one helper launches a crop activity. The
 * text helpers try the [image=...] form first and use the [image]...[/image] form only when the
 * first finds nothing, so each message is read with one form. The file-based scaling methods first
 * decode the whole image to learn its size, then decode again from the same descriptor with a
 * sample size, and write the result to disk through FileUtil. Screen size and resources come from
 * the shared RcApplication context.
 */
package braderix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braderix.pack.ui.RcApplication;

public class ImageUtil {

	/** IM 图片发送时, 图片的最大宽度 */
	public  static final int  IM_SEND_MAX_WIDTH   = 480;
	/** IM 图片发送时, 图片的最大高度 */
	public  static final int  IM_SEND_MAX_HEIGHT  = 640;
	
	private static final String TAG	= "ImageUtil";
	/**
	 * Matches [image=X][/image], with X in group 2. The reluctant .{1,}? stops at the first
	 * ][/image], so two tags in one string give two matches instead of one long one.
	 */
	public static String REGEX_IMAGE = "(\\[image=)(.{1,}?)(]\\[/image])";
	/**
	 * Second tag form, [image]X[/image]. X is again group 2, so getUrl can read group 2 whichever
	 * pattern matched.
	 */
	public static String REGEX_IMAGE2 = "(\\[image])(.{1,}?)(\\[/image])";
	
	/**
	 * Each call compiles both patterns case-insensitively and returns true when either form occurs
	 * anywhere in str. A null str makes Pattern.matcher throw NullPointerException.
	 */
	public static boolean containsImage(String str) {
		Pattern sRegexHref = Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE);
		Matcher ma = sRegexHref.matcher(str);
		
		if (ma.find()) {
			return true;
		}
		
		sRegexHref = Pattern.compile(REGEX_IMAGE2, Pattern.CASE_INSENSITIVE);
		ma = sRegexHref.matcher(str);
		if (ma.find()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Splits content, in order, into text pieces and whole-tag pieces and drops empty pieces. For
	 * example, "hi[image]a.png[/image]!" gives "hi", "[image]a.png[/image]" and "!". A tag piece
	 * is the full match, not the URL, and getUrl can extract the URL from it.
	 */
	public static ArrayList<String> parserImageUrls(String content) {
		ArrayList<String> list = new ArrayList<String>();
		Pattern sRegexHref = Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE);
		Matcher ma = sRegexHref.matcher(content);
		
		// If the first form matches even once, only [image=...] tags split the content. Any
		// [image]...[/image] in the same message then stays inside a text piece.
		if (!ma.find()) {
			sRegexHref = Pattern.compile(REGEX_IMAGE2, Pattern.CASE_INSENSITIVE);
			ma = sRegexHref.matcher(content);
		} else {
			// find() above already consumed the first match. reset rewinds so the loop below sees
			// that match again.
			ma.reset();
		}
		
		int start = 0;
		while (ma.find()) {
			int s = ma.start();
			int e = ma.end();
			
			// Text between the end of the previous match (start) and this match. It is empty when
			// two tags are adjacent or when content begins with a tag, and the isEmpty check drops
			// it then.
			String before = content.substring(start, s);
			if (!TextUtils.isEmpty(before)) {
				list.add(before);
			}
			start = e;
			
			String url = ma.group();
			if (!TextUtils.isEmpty(url)) {
				list.add(url);
			}
		}
		// Trailing text after the last tag, or the whole content when nothing matched.
		String end = content.substring(start);
		if (!TextUtils.isEmpty(end)) {
			list.add(end);
		}
		
		return list;
	}
	
	/**
	 * Returns group 2 of the first match, the text between the opening and closing markup. For
	 * example, "[image=a.jpg][/image]" gives "a.jpg". Returns null when neither form matches.
	 */
	public static String getUrl(String str) {
		Pattern sRegexHref = Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE);
		Matcher ma = sRegexHref.matcher(str);
		if (!ma.find()) {
			sRegexHref = Pattern.compile(REGEX_IMAGE2, Pattern.CASE_INSENSITIVE);
			ma = sRegexHref.matcher(str);
		} else {
			// Rewinds so that the find below returns the first match and not the second.
			ma.reset();
		}
		
		if (ma.find()) {
			return ma.group(2);
		}
		return null;
	}
	
	/**
	 * 将彩色图转换为黑白图
	 * 
	 * @param bmpOriginal
	 *            传入的图片
	 * @return 去色后图片
	 */
	public static Bitmap toBlackAndWhite(Bitmap bmpOriginal) {

		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		// RGB_565 has no alpha channel, so the greyscale result is opaque and takes two bytes per
		// pixel.
		Bitmap bmpGrayscale = Bitmap
				.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 makes the matrix map each pixel to a weighted grey. The filter is applied
		// as the source is drawn onto the new canvas.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * 将彩色图转换为黑白图
	 * 
	 * @param draOriginal
	 *            传入的图片
	 * @return 去色后图片
	 */
	public static Drawable toBlackAndWhite(Drawable draOriginal) {

		// Only a BitmapDrawable is accepted. Any other Drawable subclass raises ClassCastException
		// at this cast.
		Bitmap bmp = toBlackAndWhite(((BitmapDrawable) draOriginal).getBitmap());
		return new BitmapDrawable(bmp);
	}

	/**
	 * 根据资源文件ID来得到Bitmap,为了节约内存，避免OOM,采用压缩
	 * 
	 * @param resId
	 *            资源文件ID
	 * @return 返回对应资源的Bitmap
	 */
	public static Bitmap readBitmap(int resId) {
		// RGB_565 stores two bytes per pixel instead of four and drops alpha. inPurgeable and
		// inInputShareable let the pixel memory be reclaimed under pressure on platforms that
		// honour them.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = RcApplication.getContext().getResources()
				.openRawResource(resId);
		// A null result from decodeStream, for data that cannot be decoded, is returned as is. The
		// stream is closed in finally even when decoding throws.
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 拉伸drawable
	 * 
	 * @param drawable
	 *            需要拉伸的drawable
	 * @param w
	 *            剧伸后的宽
	 * @param h
	 *            剧伸后的高
	 * @return 拉伸后的drawable
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		// A null drawable is returned unchanged. A non-null one must be a BitmapDrawable. w and h
		// are used directly, so the aspect ratio is not kept.
		if (drawable != null) {
			Bitmap oldbmp = ((BitmapDrawable) drawable).getBitmap(); // drawable转换成bitmap
			Bitmap newbmp = zoomBitmap(oldbmp, w, h); // 重新设定宽高。
			Drawable newDrawable = new BitmapDrawable(newbmp); // bitmap转换成drawable
			return newDrawable;
		}
		return drawable;
	}

	/**
	 * 缩放一个bitmap,限定了图片显示的范围（解决OOM）
	 * 
	 * @param bitmap
	 *            原始
	 * @param w
	 *            缩放的宽
	 * @param h
	 *            缩放的高
	 * @return 缩放后的bitmap
	 */
	private static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		LogUtil.i(TAG, "zoomBitmap, createScaledBitmap" + " width=" + w + ",height=" + h);
		// filter=true gives a smoothed scaled image. createScaledBitmap throws
		// IllegalArgumentException when w or h is not positive.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
	
	/**
	 * 指定路径，按照指定宽和高的比例缩放一张图片并保存到指定路径
	 * @param srcPath
	 * @param destWidth
	 * @param destHeight
	 * @return 
	 */
	public static Bitmap zoomSaveBitmap(String srcPath, int destWidth, int destHeight) {
		// Overwrites srcPath with the downsampled image and returns it. Returns null and leaves
		// the file in place when the file cannot be opened or either decode fails.
		Bitmap result = null;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false; /*不进行图片抖动处理*/
		bfOptions.inInputShareable = true; /*设置图片可以被回收，创建Bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收*/
		bfOptions.inPurgeable = true;/*同时设置才会有效*/
		bfOptions.inTempStorage = new byte[16 * 1024]; /*同时设置才会有效*/
		File srcFile = new File(srcPath);
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(srcFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		 
		// For a missing file, the exception is only printed and null is returned.
		if (fs == null) {
			return result;
		}
		
		Bitmap original = null;
		try {
			// This first decode loads the full image only to learn its width and height for the
			// scale below.
			original = BitmapFactory.decodeFileDescriptor(
					fs.getFD(), null, bfOptions);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (original == null) {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		int width = original.getWidth();
		int height = original.getHeight();
		LogUtil.i(TAG, "\u030e\ufffd\ufffd\u01f0\ufffdD\u01ac\ufffd\ufffd\u0421\ufffd\ufffd" + width + "x" + height);
		
		// The larger source-to-target ratio decides, so both sides fit inside destWidth x
		// destHeight. For example, 2000x1000 into 500x500 gives ratios 4 and 2, so scale is 4 and
		// the sample size is 4.
		float wScale = width / (float)destWidth;
		float hScale = height / (float)destHeight;
		float scale = Math.max(wScale, hScale);
		
		float scaleWidth = width / scale;
		float scaleHeight = height / scale;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.outWidth = (int)scaleWidth;
		options.outHeight = (int)scaleHeight;
		options.inSampleSize = (int)scale;

		options.inInputShareable = true;
		options.inPurgeable = true;
		
		options.inJustDecodeBounds = false;
		// The second decode reads from the same descriptor as the first. The stream is closed in
		// finally whether or not it succeeds.
		try {
			result = BitmapFactory.decodeFileDescriptor(
					fs.getFD(), null, options);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The source at srcPath is replaced only after the second decode succeeds.
		
		if (result == null) {
			return result;
		}
		File file = new File(srcPath);
		// The old file is removed before FileUtil writes the scaled bitmap under the same path.
		file.delete();
		FileUtil.saveBitmapToFile(new File(srcPath), result);
		LogUtil.i(TAG, "\u030e\ufffd\ufffd\ufffd\ufffdD\u01ac\ufffd\ufffd\u0421\ufffd\ufffd" + result.getWidth() + "x"	+ result.getHeight());
		
		return result;
	}
	
	/**
	 * 缩放图片为聊天背景图片
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap zoomBitmap4ChatBg(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		LogUtil.i(TAG, "zoomBitmap4ChatBg, origial bitmap width=" + w + ",height=" + h);
		
		int sw = RcApplication.getContext().getScreenWidth();
		int sh = RcApplication.getContext().getScreenHeight();
		LogUtil.i(TAG, "zoomBitmap4ChatBg, device screen width=" + sw + ",height=" + sh);
		
		// The larger of the two ratios is used, so the image covers the screen on both axes and
		// keeps its aspect ratio. For example, a 400x300 image on a 1080x1920 screen gives scaleW
		// 2.7 and scaleH 6.4, so it is scaled by 6.4 to 2560x1920.
		float scaleW = sw / (float)w;
		float scaleH = sh / (float)h;
		
		float scale = scaleW;
		if (scaleW >= scaleH) {
			scale = scaleW;
		} else {
			scale = scaleH;
		}
		
		float resultWidth = w * scale;
		float resultHeight = h * scale;
		LogUtil.i(TAG, "zoomBitmap4ChatBg, result width=" + resultWidth + ",height=" + resultHeight);
		
		int intResultWidth = (int)resultWidth;
		int intResultHeight = (int)resultHeight;
		// Truncating a float to int can leave a side one pixel short (1079.99 becomes 1079). Each
		// side is therefore raised to at least the screen size, which can change the ratio by a
		// pixel.
		if (intResultWidth < sw) {
			intResultWidth = sw;
		}
		if (intResultHeight < sh) {
			intResultHeight = sh;
		}
		LogUtil.i(TAG, "zoomBitmap4ChatBg, intResult width=" + intResultWidth + ",height=" + intResultHeight);
		
		return zoomBitmap(bitmap, intResultWidth, intResultHeight);
	}
	
	/**
	 * 按比例缩放图片，以适应屏幕显示
	 * 
	 * @param bitmap
	 *            原图
	 * @return 新图
	 */
	public static Bitmap zoomBitmapFitScreen(Bitmap bitmap) {
		// The target width is half the screen width.
		float scale = 0.5f;

		int screenWidth = RcApplication.getContext().getScreenWidth();
		int w = bitmap.getWidth();
		// A bitmap already no wider than half the screen is returned itself, with no copy.
		if (w <= screenWidth * scale) {
			return bitmap;
		}
		
		int nW = (int) (screenWidth * scale);
		// A screen width of 0 or 1 gives a target width of 0, which createScaledBitmap would
		// reject, so null is returned instead.
		if (nW <= 0) {
			return null;
		}
		
		int h = bitmap.getHeight();
		// The height keeps the aspect ratio using integer math. For example, a 1080 screen gives
		// nW 540, and a 2000x1500 bitmap gives nH 540*1500/2000 = 405. A very wide image can round
		// to 0, hence the clamp to 1.
		int nH = nW * h / w;
		if (nH <= 0) {
			nH = 1;
		}
		
		return zoomBitmap(bitmap, nW, nH);
	}
	
	/**
	 * 缩放图片，图片发送之前的处理
	 * 
	 * @param srcPath  原始图片的路径
	 * @param destPath 目标图片的路径
	 * @return 
	 */
	public static Bitmap zoomBitmap4IMSend(String srcPath, String destPath) {
		// Writes the image from srcPath to destPath, downsampled when it exceeds 480x640, and
		// returns the bitmap it wrote. Returns null when the source cannot be opened or decoded,
		// or when the downsampling decode fails.
		Bitmap original;
		Bitmap result = null;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false; // 不进行图片抖动处理
		bfOptions.inInputShareable = true; // 设置图片可以被回收，创建Bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收
		bfOptions.inPurgeable = true;  // 同时设置才会有效
		bfOptions.inTempStorage = new byte[16 * 1024]; // 同时设置才会有效
		File file = new File(srcPath);
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if (fs == null) {
			return result;
		}
		 
		original = null;
		try {
			original = BitmapFactory.decodeFileDescriptor(
					fs.getFD(), null, bfOptions);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (original == null) {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		int width = original.getWidth();
		int height = original.getHeight();
		LogUtil.i(TAG, "\u030e\ufffd\ufffd\u01f0\ufffdD\u01ac\ufffd\ufffd\u0421\ufffd\ufffd" + width + "x" + height);
		
		// An image within 480x640 skips the second decode and is saved from the first decode.
		if (width > IM_SEND_MAX_WIDTH || height > IM_SEND_MAX_HEIGHT) {
			float wScale = width / (float) IM_SEND_MAX_WIDTH;
			float hScale = height / (float) IM_SEND_MAX_HEIGHT;
			// The most constrained side decides. For example, 1000x600 gives 2.08 against 0.94, so
			// scale is 2.08, the sample size is 4, and the result is 250x150.
			float scale = Math.max(wScale, hScale);

			float scaleWidth = width / scale;
			float scaleHeight = height / scale;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.outWidth = (int)scaleWidth;
			options.outHeight = (int)scaleHeight;
			// The decoder rounds inSampleSize down to a power of two, so the scale is rounded up to
			// the next power of two to stay within the limits. For example, 3000x4000 gives scale
			// 6.25 and sample size 8, giving 375x500.
			int sampleSize = 1;
			while (sampleSize < scale) {
				sampleSize *= 2;
			}
			options.inSampleSize = sampleSize;

			options.inInputShareable = true;
			options.inPurgeable = true;
			
			options.inJustDecodeBounds = false;
			try {
				// The second decode reads from the same descriptor. fs is closed in this finally,
				// while the else branch below closes it itself.
				result = BitmapFactory.decodeFileDescriptor(
						fs.getFD(), null, options);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			File tmpFile = new File(destPath);
			// destPath is cleared before writing. If the decode failed, it stays deleted and null
			// is returned.
			tmpFile.delete();
			
			if (result == null) {
				original = null;
			} else {
				FileUtil.saveBitmapToFile(new File(destPath), result);
				LogUtil.i(TAG, "\u030e\ufffd\ufffd\ufffd\ufffdD\u01ac\ufffd\ufffd\u0421\ufffd\ufffd" + result.getWidth() + "x"
						+ result.getHeight());
				original = result;
			}
		}
		else {
			// The small image is saved from the first decode and is re-encoded by FileUtil from
			// the bitmap, not copied byte for byte.
			File tmpFile = new File(destPath);
			tmpFile.delete();
			
			FileUtil.saveBitmapToFile(new File(destPath), original);
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Either the downsampled bitmap or the first decode, whichever was written to destPath, or
		// null.
		return original;
	}
	
	/**
	 * 通过文件路径获取图片
	 * 
	 * @param path
	 *            图片路径
	 * @return 图片
	 */
	public static Bitmap getBitmapByPath(String path) {
		Bitmap bitmap = null;
		// An empty path, a missing file or a zero-length file gives null without calling the
		// decoder.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists() && file.length() > 0) {
				bitmap = getBitmapByFile(file);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * 通过文件对象获取图片
	 * 
	 * @param file
	 * @return
	 */
	public static Bitmap getBitmapByFile(File file) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		
		try {
			// A failure to open returns null. Otherwise the stream is passed on and closed by
			// getBitmapByFileInputStream.
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		bitmap = getBitmapByFileInputStream(fis);
		return bitmap;
	}
	
	/**
	 * 通过文件输入流获取图片
	 * 
	 * @param fis
	 * @return
	 */
	public static Bitmap getBitmapByFileInputStream(FileInputStream fis) {
		// Takes ownership of fis and closes it in finally. A null fis or a failed decode gives
		// null.
		Bitmap bitmap = null;
		
		if (fis != null) {
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false; /*不进行图片抖动处理*/
			bfOptions.inPurgeable = true; /*同时设置才会有效*/
			// inTempStorage gives the decoder a 16 KB scratch buffer to use.
			bfOptions.inTempStorage = new byte[16 * 1024]; /*同时设置才会有效*/
			bfOptions.inInputShareable = true; /*当系统内存不够时候图片自动被回收*/
			
			try {
				bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * 旋转图片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotaingImageView(int angle , Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// Rotates about the origin. createBitmap with a matrix computes the rotated bounds, so 90
		// or 270 degrees swaps width and height, and filter=true smooths angles that are not
		// multiples of 90. With angle 0, the platform may return the same bitmap instead of a
		// copy.
		matrix.postRotate(angle);
		// 创建新的图片
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readRotateAngel(String path) {
		// Maps only the three pure-rotation EXIF orientations. Normal, missing, mirrored or
		// transposed values, and files whose EXIF cannot be read, all give 0. The result suits
		// rotaingImageView.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	/**
	 * @param uri 需要裁剪的Uri
	 * @param outputFilePath 缓存的文件路径
	 * @param returnData 是否返回Intent
	 * @param requestCode 要请求的code
	 * @param activity 生成Intent的对象
	 * @param x 裁剪矩形X轴宽度
	 * @param y 裁剪矩形Y轴高度
	 * 
	 * 裁剪一张图片
	 */
	public static void cropPicture(Uri uri, String outputFilePath,
			boolean returnData, int requestCode, Activity activity, int x, int y) {
		// x and y are used both as the aspect ratio and as the output size in pixels. For example,
		// 200 and 200 ask for a 200x200 square.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", x);
		intent.putExtra("aspectY", y);
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		// With a non-empty path, the cropped JPEG is requested as a file URI through EXTRA_OUTPUT.
		if (!TextUtils.isEmpty(outputFilePath)) {
			File file = new File(outputFilePath);
			Uri imgUri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		}

		intent.putExtra("return-data", returnData);
		intent.addFlags(262144);

		try {
			// The result is delivered to the activity's onActivityResult under requestCode.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			LogUtil.e(TAG, "Crop Activity Not Found");
			e.printStackTrace();
			// When no activity handles the crop action, the stack trace is captured as a string
			// and reported. The report's file name is built from the app version, a timestamp, and
			// the stored user account and id.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			String errString = new String(baos.toByteArray());
			String fileName = "pic"
					+ RcApplication.getContext().getVersionName()
					+ DateUtil.getLogFileNameDateString(System
					.currentTimeMillis()) + "_"
					+ SharedPreferencesUtil.getInstance().getString("sp_key_user_account", "") + "_"
					+ SharedPreferencesUtil.getInstance().getInt("sp_key_user_id", 0);
			ReportExceptionUtil.reportException(DeviceUtil.deviceInfo(),
					errString, fileName);
		}
	}

	/**
	 * 让Drawable缩放到屏幕合适的大小，避免出现模糊
	 * 
	 * @param drawable
	 */
	public static void fitDrawable(Drawable drawable) {
		// hack, 设置target density
		try {
			// Reflection looks up setTargetDensity(DisplayMetrics) and calls it with the app's
			// display metrics, so the bitmap is scaled for this screen's density. Any failure,
			// including a null argument or one that is not a BitmapDrawable, is only printed.
			Method method = BitmapDrawable.class.getMethod("setTargetDensity", DisplayMetrics.class);
			method.invoke(drawable, RcApplication.getContext().getResources().getDisplayMetrics());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		
		// ARGB_8888 keeps the alpha channel that the transparent corners need.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears to fully transparent, so everything outside the rounded rect stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		// The colour only serves as opaque coverage. SRC_IN below keeps source pixels only where
		// this rounded mask was drawn.
		paint.setColor(Color.RED);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * Uses a default corner radius of 20 pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap, 20f);
	}
	
	public static Drawable getRoundedCornerDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		
		// Only BitmapDrawable is supported. Other types raise ClassCastException here.
		Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
		Bitmap b = getRoundedCornerBitmap(bmp);
		
		return new BitmapDrawable(b);
	}
	
	public static Drawable getRoundedCornerDrawable(Drawable drawable, float roundPx) {
		if (drawable == null) {
			return null;
		}
		
		Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
		Bitmap b = getRoundedCornerBitmap(bmp, roundPx);
		
		return new BitmapDrawable(b);
	}
}
