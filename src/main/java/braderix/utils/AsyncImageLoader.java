/*
 * Loads portrait drawables for friends (type 1) and groups (type 2), trying the CacheUtil memory
 * cache, then the portrait file on the SD card, then the network. loadDrawable returns a drawable
 * at once on a memory or file hit. Otherwise it hands the work to fetchNewPortrait and returns
 * null, and the result arrives later through MyHandler and the caller's IImageCallback. Whether
 * cached copies may be used depends on the existing and new MD5 strings in CacheUtil. After a
 * friend download, fetchNewPortrait updates those strings and PortraitDbHelper.
 */
package braderix.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import braderix.db.PortraitDbHelper;
import braderix.pack.ui.RcApplication;

public class AsyncImageLoader {  
	private final String TAG = "AsyncImageLoader";
	/**
	 * Each loader instance owns its own pool of seven threads, which run the downloads.
	 */
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(7);
	// type: 1 好友头像, 2 群组头像
	public Drawable loadDrawable(final boolean useCache, final int type, final int id, 
			final String imageUrl, final ImageView imageView, 
			final IImageCallback imagecallback) {
		LogUtil.d(TAG, "loadDrawable called");
		// With no SD card this returns null at once, without trying memory or network.
		Drawable drawable = null;
		if (!FileUtil.sdCardAvailable()) {
			return drawable;
		}
		String existPortrait = null;
		String newPortrait = null;
		boolean isMyself = false;
		if (type == 1) { 
			existPortrait = CacheUtil.sExistingFriendPortraits.get(id);
			newPortrait = CacheUtil.sNewFriendPortraits.get(id);
			if (id == RcApplication.getContext().getUid()) {
				isMyself = true;
			}
		} else if (type == 2) {
			existPortrait = CacheUtil.sExistingVgPortraits.get(id);
			newPortrait = CacheUtil.sNewVgPortraits.get(id);
		}
		// Existing "a1" and new "a1" take the cached route even when useCache is false. Existing
		// "a1" and new "b2" force a download. For the user's own uid, with useCache set and no new
		// digest, the download branch is taken too.
		if ((useCache && !isMyself && newPortrait == null)
				|| (existPortrait != null && existPortrait.equals(newPortrait))) { //可用缓存且无新MD5，或新旧MD5相同时，先在内存和sd卡中获取头像
			if (type == 1) {
				drawable = CacheUtil.getRosterPortrait(id);
				if (drawable != null) {
					LogUtil.d(TAG, id + "\ufffd\ufffd\ufffd\u0474\ufffd\ufffd^\ufffd\u0563\ufffd\ufffd\u013e\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd");
					ImageUtil.fitDrawable(drawable);
					return drawable;
				}
			} else if (type == 2) {
				drawable = CacheUtil.getVgPortrait(id);
				if (drawable != null) {
					LogUtil.d(TAG, id + "\ufffdZ\ufffd\ufffd\u023a\ufffd\ufffd\ufffd^\ufffd\u0563\ufffd\ufffd\u013e\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd");
					ImageUtil.fitDrawable(drawable);
					return drawable;
				}
			}
			String path = "";
			if (type == 1) {
				path = FileUtil.getReadRosterIconPath(id);
			} else if (type == 2) {
				path = FileUtil.getReadVgIconPath(id);
			}
			File file = new File(path);
			// The card is checked again right before the file is opened.
			if (!FileUtil.sdCardAvailable()) {
				return null;
			}
			if(file.exists() && file.length() > 0L) { //sd卡获取但内存无对应的数据
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				// The stream is closed right after decoding. A file that fails to decode gives a
				// null drawable, which the put methods ignore.
				drawable = BitmapDrawable.createFromStream(fis, "src");
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (type == 1) {
					LogUtil.i(TAG, "-------\ufffd\ufffd\ufffd\ufffd----ROSTER----\ufffd\ufffd\ufffdM\ufffd\ufffd\ufffd\ufffd"+id);
					CacheUtil.putRosterPortrait(id, drawable);
				} else if (type == 2) {
					LogUtil.i(TAG, "-------\ufffd\ufffd\ufffd\ufffd----VG----\ufffd\ufffd\ufffdM\ufffd\ufffd\ufffd\ufffd"+id);
					CacheUtil.putVgPortrait(id, drawable);
				}
				ImageUtil.fitDrawable(drawable);
				
				return drawable;
			} else {   //如果内存，SD卡都没有，需要下载
				if (!TextUtils.isEmpty(imageUrl)) {
					fetchNewPortrait(useCache, type, id, imageUrl, imageView,
							imagecallback, newPortrait);		
				}
			}
		} else { //其他情况直接下载
			if (!TextUtils.isEmpty(imageUrl)) {
				fetchNewPortrait(useCache, type, id, imageUrl, imageView,
						imagecallback, newPortrait);
			}
		}
		// Reached when a download was scheduled or no URL was given; the caller then waits for the
		// callback.
		return null;
	}

	public void fetchNewPortrait(final boolean useCache, final int type,
			final int id, final String imageUrl, final ImageView imageView,
			final IImageCallback imagecallback, final String newPortrait) {
		if (!TextUtils.isEmpty(imageUrl)) {
			// The Handler is created on the calling thread, so that thread needs a Looper and is
			// the one that receives the callback. The worker thread only posts messages to it.
			final MyHandler handler = 
					new MyHandler(imagecallback, imageView, imageUrl);
			Runnable runnable = new Runnable() {
				public void run() {
					InputStream is = loadIsFromUrl(imageUrl);
					// The response is read fully into bytes so that the same data can be decoded
					// and, when needed, hashed for the MD5.
					byte[] data = is == null ? null : StringUtil.inputStreamToByte(is);
					Drawable drawable = loadImageFromIs(data == null ? null : new ByteArrayInputStream(data));
					if(drawable == null) {
						// A null message object still reaches the callback, telling the caller
						// that the download or decoding failed.
						Message message = handler.obtainMessage(0, null);
						handler.sendMessage(message);
					} else {
						// With no SD card, or an unknown type in the branch below, the task
						// returns without sending any message, so the callback is never invoked.
						if (!FileUtil.sdCardAvailable()) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return;
						}
						String dir = "";
						String path = "";
						if (type == 1) {
							dir = FileUtil.rosterIconsLocalPath();
							path = FileUtil.getWriteRosterIconPath(id);
						} else if (type == 2) {
							dir = FileUtil.vgIconsLocalPath();
							path = FileUtil.getWriteVgIconPath(id);
						} else {
							return;
						}
						File fDir = new File(dir);
						if (!fDir.exists()) {
							fDir.mkdirs();
						}
						File file = new File(path);
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								if (is != null) {
									try {
										is.close();
									} catch (IOException e1) {
										e1.printStackTrace();
										return;
									}
								}
							}
						}
						// The memory cache and the SD-card file are written only when useCache is
						// set. The MD5 bookkeeping below runs regardless.
						if (useCache) { //sd卡获取无对应的数据
							if (type == 1) {
								LogUtil.i(TAG, "-------\ufffdW\ufffdj---ROSTER-----\ufffd\ufffd\ufffdM\ufffd\ufffd\ufffd\ufffd"+id);
								CacheUtil.putRosterPortrait(id, drawable);
							} else if (type == 2) {
								LogUtil.i(TAG, "-------\ufffdW\ufffdj---VG-----\ufffd\ufffd\ufffdM\ufffd\ufffd\ufffd\ufffd"+id);
								CacheUtil.putVgPortrait(id, drawable);
							}
							FileUtil.saveDrawableToFile(file, drawable);
						}
						// Only friend portraits other than the user's own get their digest stored.
						// The given newPortrait is used, or else the MD5 of the downloaded bytes.
						// Writing it to both maps makes existing equal new, so the next
						// loadDrawable for this id takes the cached route.
						if (type == 1 && id != 
								RcApplication.getContext().getUid()) { //更新MD5
							String po = newPortrait;
							if (TextUtils.isEmpty(newPortrait)) {
								if (data != null) {
									po = StringUtil.getMd5(data);	
								}
							}
							PortraitDbHelper.getInstance(RcApplication.getContext()).
								putPortrait(id, po, type);
							if (type == 1) { 
								CacheUtil.sExistingFriendPortraits.put(id, po);
								CacheUtil.sNewFriendPortraits.put(id, po);
							} else if (type == 2) {
								CacheUtil.sExistingVgPortraits.put(id, po);
								CacheUtil.sNewVgPortraits.put(id, po);
							}
						}
						Message message = handler.obtainMessage(0, drawable);
						handler.sendMessage(message);
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			mThreadPool.execute(runnable);
		}
	}

	/**
	 * Returns null for a 404, a malformed URL or any IOException. Other error codes also end up
	 * null, because getInputStream throws for them.
	 */
	public InputStream loadIsFromUrl(String urlPath){
		URL url;
		InputStream is = null;
		try {
			url = new URL(urlPath);
			LogUtil.i(TAG, "\ufffd@\u0221\ufffdD\u01acurl="+urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			int code = conn.getResponseCode();
			LogUtil.d(TAG, "\ufffd@\u0221\ufffdD\u01ac"+url+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdCODE="+code);
			if(code == 404){
				LogUtil.w(TAG, "\ufffd@\u0221\ufffdD\u01ac"+url+"\ufffd\ufffd\ufffd\u04b2\ufffd\ufffd\ufffd");
			}else{
				is = conn.getInputStream();
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
			LogUtil.w(TAG, "\ufffd@\u0221\ufffdD\u01acMalformedURLException,url="+urlPath);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.w(TAG, "\ufffd@\u0221\ufffdD\u01acIOException,url="+urlPath);
		}
		return is;
	}

	/**
	 * Also resizes the decoded drawable through ImageUtil.fitDrawable before returning it.
	 */
	public Drawable loadImageFromIs(InputStream is){
		Drawable d = Drawable.createFromStream(is, "src");
		ImageUtil.fitDrawable(d);
		return d;
	}
	
	/**
	 * Keeps only the callback, view and URL captured when the download was scheduled, and hands
	 * all three back with the result.
	 */
	private static class MyHandler extends Handler { //为了防止内存泄漏
		IImageCallback imagecallback = null;
		ImageView imageView = null;
		String imageUrl = null;
		private MyHandler(IImageCallback inter, ImageView imageView, String url) {
			imagecallback = inter;
			this.imageView = imageView;
			imageUrl = url;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Results are dropped, with no retry, unless the application phase is 4.
			if (RcApplication.getContext().getRcPhase() != 4) {
				return;
			}
			if(imagecallback != null) {
				imagecallback.imageLoaded((Drawable)msg.obj, 
						imageView, imageUrl);
			}				
		}
		
	}

}
