/*
 * Holds static, process-wide caches for images and portrait digests. The four SparseArray maps
 * record, per uid or group id, the MD5 already stored ("existing") and the latest one known
 * ("new"). AsyncImageLoader compares the two to choose between cache and download, and updates
 * both after a download. Default images and per-id portraits sit behind SoftReferences, so the
 * garbage collector may reclaim them under memory pressure; getters then decode the resource again
 * or return null. The per-id arrays are created lazily on the first put.
 */
package braderix.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.lang.ref.SoftReference;

import braderix.pack.R;

public class CacheUtil {

	private static final String TAG = "CacheUtil";
	
	public static SparseArray<String> sExistingFriendPortraits = new SparseArray<String>();
	public static SparseArray<String> sExistingVgPortraits = new SparseArray<String>();
	public static SparseArray<String> sNewFriendPortraits = new SparseArray<String>();
	public static SparseArray<String> sNewVgPortraits = new SparseArray<String>();
	
	
	/**
	 * Soft references let these images be reclaimed, so callers must hold the returned strong
	 * reference while they use an image.
	 */
	private static SoftReference<Drawable> sDefaultPortraitDrawable = null;
	private static SoftReference<Drawable> sDefaultPortraitOfflineDrawable = null;
	private static SoftReference<Bitmap> sDefaultVgPortraitBitmap = null;
	private static SoftReference<Bitmap> sDefaultIMImageBitmap = null;
	private static SoftReference<Bitmap> sBrokenIMImageBitmap = null;
	private static SparseArray<SoftReference<Drawable>> sRosterPortraits = null;
	private static SparseArray<SoftReference<Drawable>> sVgPortraits = null;
	private static SparseArray<SoftReference<Bitmap>> sGradeIcons = null;

	/**
	 * Empties the digest maps, so every portrait counts as unknown and is fetched again. It also
	 * drops the default-image references and the per-id portrait caches.
	 */
	public static void clearCache(){
		sExistingFriendPortraits.clear();
		sExistingVgPortraits.clear();
		sNewFriendPortraits.clear();
		sNewVgPortraits.clear();
		sDefaultPortraitDrawable = null;
		sDefaultPortraitOfflineDrawable = null;
		sDefaultVgPortraitBitmap = null;
		sDefaultIMImageBitmap = null;
		if(sRosterPortraits != null) {
			sRosterPortraits.clear();
		}
		if(sVgPortraits != null){
			sVgPortraits.clear();
		}
	}
	
	/**
	 * Deletes only the group icon files on disk; drawables already in sVgPortraits stay in memory.
	 */
	public static void clearVgPortraitSDCardCache(){
		FileUtil.deleteFilesInDirectory(FileUtil.vgIconsLocalPath());
	}
	
	
	/**
	 * Decodes the resource on the first call, and again whenever the soft reference has been
	 * cleared, then stores a fresh SoftReference. The local variable keeps the result strongly
	 * reachable, so collection cannot clear it before it is returned. The four getters below
	 * follow the same pattern.
	 */
	public static Drawable getDefaultPortraitDrawable(){
		Drawable b = null;
		if(sDefaultPortraitDrawable == null){
			b = new BitmapDrawable(ImageUtil.readBitmap(R.drawable.ic_portrait_default));
			sDefaultPortraitDrawable = new SoftReference<Drawable>(b);
		}else{
			b = sDefaultPortraitDrawable.get();
			if(b == null){
				b = new BitmapDrawable(ImageUtil.readBitmap(R.drawable.ic_portrait_default));
				sDefaultPortraitDrawable = new SoftReference<Drawable>(b);
			}
		}
		return b;
	}
	

	public static Drawable getDefaultPortraitOfflineDrawable(){
		Drawable b = null;
		if(sDefaultPortraitOfflineDrawable == null){
			b = new BitmapDrawable(ImageUtil.readBitmap(R.drawable.ic_portrait_default_offline));
			sDefaultPortraitOfflineDrawable = new SoftReference<Drawable>(b);
		}else{
			b = sDefaultPortraitOfflineDrawable.get();
			if(b == null){
				b = new BitmapDrawable(ImageUtil.readBitmap(R.drawable.ic_portrait_default_offline));
				sDefaultPortraitOfflineDrawable = new SoftReference<Drawable>(b);
			}
		}
		return b;
	}

	
	public static Bitmap getDefaultVgPortraitBitmap(){
		Bitmap b = null;
		if(sDefaultVgPortraitBitmap == null){
			b = ImageUtil.readBitmap(R.drawable.ic_vg_portrait_default);
			sDefaultVgPortraitBitmap = new SoftReference<Bitmap>(b);
		}else{
			b = sDefaultVgPortraitBitmap.get();
			if(b == null){
				b = ImageUtil.readBitmap(R.drawable.ic_vg_portrait_default);
				sDefaultVgPortraitBitmap = new SoftReference<Bitmap>(b);
			}
		}
		return b;
	}
	

	
	public static Bitmap getDefaultIMImageBitmap(){
		Bitmap b = null;
		if(sDefaultIMImageBitmap == null){
			b = ImageUtil.readBitmap(R.drawable.ic_im_image_default);
			sDefaultIMImageBitmap = new SoftReference<Bitmap>(b);
		}else{
			b = sDefaultIMImageBitmap.get();
			if(b == null){
				b = ImageUtil.readBitmap(R.drawable.ic_im_image_default);
				sDefaultIMImageBitmap = new SoftReference<Bitmap>(b);
			}
		}
		return b;
	}

	
	public static Bitmap getBrokenIMImageBitmap(){
		Bitmap b = null;
		if(sBrokenIMImageBitmap == null){
			b = ImageUtil.readBitmap(R.drawable.ic_im_image_broken);
			sBrokenIMImageBitmap = new SoftReference<Bitmap>(b);
		}else{
			b = sBrokenIMImageBitmap.get();
			if(b == null){
				b = ImageUtil.readBitmap(R.drawable.ic_im_image_broken);
				sBrokenIMImageBitmap = new SoftReference<Bitmap>(b);
			}
		}
		return b;
	}


	/**
	 * True only when an entry exists. Its referent may already be cleared, so getVgPortrait can
	 * still return null.
	 */
	private static boolean inVgCache(int sid){
		return sVgPortraits != null && sVgPortraits.get(sid) != null;
	}
	
	private static boolean inGradeCache(int grade){
		return sGradeIcons != null && sGradeIcons.get(grade) != null;
	}
	
	/**
	 * Null when the array was never created, no drawable was stored for uid, or the drawable has
	 * been reclaimed.
	 */
	public static Drawable getRosterPortrait(int uid){
		Drawable drawable = null;
		if(sRosterPortraits != null){
			SoftReference<Drawable> sf = sRosterPortraits.get(uid);
			if(sf != null){
				drawable = sf.get();
			}
		}
		return drawable;
	}
	
	/**
	 * A null drawable is ignored, leaving any older entry in place. Storing for an existing uid
	 * replaces its entry.
	 */
	public static void putRosterPortrait(int uid, Drawable drawable){
		if(drawable != null){
			if(sRosterPortraits == null){
				sRosterPortraits = new SparseArray<SoftReference<Drawable>>(); 
			}
			sRosterPortraits.put(uid, new SoftReference<Drawable>(drawable));
		}
	}
	
	public static Drawable getVgPortrait(int sid){
		if(inVgCache(sid)){
			SoftReference<Drawable> sf = sVgPortraits.get(sid);
			if(sf != null){
				return sf.get();
			}
		}
		return null;
	}
	
	
	/**
	 * Returns null when nothing was stored for grade or the bitmap has been reclaimed, so callers
	 * must be ready to decode it again.
	 */
	public static Bitmap getGradeIcon(int grade){
		if(inGradeCache(grade)){
			SoftReference<Bitmap> sf = sGradeIcons.get(grade);
			if(sf != null){
				return sf.get();
			}
		}
		return null;
	}
	
	public static void putVgPortrait(int sid, Drawable drawable){
		if(drawable != null){
			if(sVgPortraits == null){
				sVgPortraits = new SparseArray<SoftReference<Drawable>>(); 
			}
			sVgPortraits.put(sid, new SoftReference<Drawable>(drawable));
		}
	}

	/**
	 * Follows the same lazy creation and null rule as the portrait caches, keyed by grade.
	 */
	public static void putGradeIcon(int grade, Bitmap bm){
		if(bm != null){
			if(sGradeIcons == null){
				sGradeIcons = new SparseArray<SoftReference<Bitmap>>(); 
			}
			sGradeIcons.put(grade, new SoftReference<Bitmap>(bm));
		}
	}
	
	
}
