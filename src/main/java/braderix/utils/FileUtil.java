/*
 * Static helpers for files on external storage: writing bytes, bitmaps and text, reading text,
 * copying, renaming and deleting. Six directory paths under the storage root are cached in static
 * fields. setLocalPath fills all six, and each path getter calls it when its own field is empty.
 * Chat pictures, roster icons, voice-group icons and the chat background each get a write path
 * whose file name is passed through RCEncrypt.xorEncrypt. Their read helpers fall back to the
 * plain "<id>.jpg" or "<id>.png" name and migrate that file: roster icons, chat pictures and the
 * background are renamed, while voice-group icons are deleted. Many methods check sdCardAvailable
 * first and return null, false, 0 or "" when storage is not mounted.
 */
package braderix.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import braderix.encrypt.RCEncrypt;
import braderix.pack.ui.RcApplication;

/**
 * SD卡文件操作的静态工具类
 */
public class FileUtil {	

	private static final String TAG = "FileUtil";

	/**
	 * 将字节数组保存到文件
	 * 
	 * @param file
	 *            存储到的目标文件
	 * @param data
	 *            字节数组
	 * @throws IOException
	 */
	public static void saveByteToFile(File file, byte[] data) throws IOException {
		FileOutputStream fos = null;
		try {
			// Opening truncates an existing file. Open and write errors are printed here and
			// passed on to the caller, as are errors from close().
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// close() runs even after a failed write; if close() also throws here, its exception
			// replaces the write exception that was being rethrown.
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * 将drawable保存到文件
	 * 
	 * @param file
	 *            目标文件
	 * @param drawable
	 *            要保存的Drawable
	 */
	public static void saveDrawableToFile(File file, Drawable drawable) {
		if (drawable != null && sdCardAvailable()) {
			// The cast assumes a BitmapDrawable; any other Drawable subclass throws
			// ClassCastException before anything is written.
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			saveBitmapToFile(file, bm);
		}
	}

	/**
	 * 将Bitmap保存到文件
	 * 
	 * @param file
	 * @param bm
	 */
	public static void saveBitmapToFile(File file, Bitmap bm) {
		if (bm != null && sdCardAvailable()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The image is always encoded as JPEG at quality 100 into memory, so the whole encoded
			// image is held as one byte array before saveByteToFile writes it, whatever extension
			// the target file has.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] data = baos.toByteArray();
			try {
				saveByteToFile(file, data);
				baos.close();
			} catch (IOException e) {
				// Write failures are only printed, so the caller gets no signal that the file was
				// not saved.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将字符串写到文件
	 * 
	 * @param file
	 *            目标文件
	 * @param string
	 *            字符串
	 */
	public static void saveStringToFile(File file, String string) {
		if (sdCardAvailable()) {
			FileOutputStream fos = null;
			PrintWriter out = null;
			try {
				// Append mode: each call adds the string and a line separator to the end of the
				// file instead of replacing it.
				fos = new FileOutputStream(file, true);
				out = new PrintWriter(fos);// 打印流，方便写入数据
				out.println(string);
				out.flush();
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the PrintWriter also closes fos beneath it, so the later fos.close()
					// finds the stream already closed.
					if (out != null) {
						out.close();
					}

					if (fos != null) {
						fos.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取文件中的所有字符串内容
	 * 
	 * @param file
	 *            目标文件
	 * @return
	 */
	public static String readFile(File file) {
		// "" is returned when file is null, storage is unmounted, the file is missing or reading
		// fails, so callers can't tell an empty file from an error.
		if (file != null && sdCardAvailable()) {
			String string = "";
			StringBuffer sb = new StringBuffer();
			if (file.exists()) {

				// Logs the absolute path and the size in whole KiB; length / 1024 truncates, so
				// 3000 bytes logs as 2.
				LogUtil.i(TAG, "\ufffdx\u0221\ufffd\u013c\ufffd" + file.getAbsolutePath() + "," + file.length() / 1024);
				BufferedReader br = null;
				try {
					// InputStreamReader is built without a charset, so the platform default
					// encoding decodes the bytes.
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(file)));
					String line;
					while ((line = br.readLine()) != null) {
						// Each line, the last one included, gets "\n" appended, and readLine drops
						// "\r\n" endings; for example, "a\r\nb" reads back as "a\nb\n".
						sb.append(line).append("\n");
					}
					string = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {// 如果不存在此文件
				LogUtil.w(TAG, "\ufffd\u013c\ufffd" + file.getAbsolutePath() + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			}

			return string;
		}
		return "";
	}

	/**
	 * 是否已插入SD卡
	 * 
	 * @return
	 */
	public static boolean sdCardAvailable() {
		String str = android.os.Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as available; a read-only mount (MEDIA_MOUNTED_READ_ONLY)
		// returns false.
		return (str == null) ? false : str.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * These six directory fields start null and are only assigned together by setLocalPath.
	 */
	private static String rosterIconsLocalPath; // 好友列表头像本地路径
	private static String vgIconsLocalPath; // 语音组头像本地路径
	private static String downloadPath; // 下载路径
	private static String imagePath_; // 图片路径
	private static String chatBgPath; // 聊天背景图路径
	private static String photoPath; // 头像路径

	/**
	 * 设置本地文件目录名
	 */
	public static void setLocalPath() {

		// When storage is not mounted, the fields keep their earlier values, so the getters below
		// can return null.
		if (!sdCardAvailable()) {
			return;
		}

		// All paths hang under the external storage root, and chatBgPath is nested inside
		// imagePath's directory.
		String path = Environment.getExternalStorageDirectory().getPath();
		FileUtil.rosterIconsLocalPath = path + "/BradeRix/Icons/Roster";
		FileUtil.vgIconsLocalPath = path + "/BradeRix/Icons/VoiceGroup";
		FileUtil.downloadPath = path + "/BradeRix/Download";
		FileUtil.imagePath_ = path + "/BradeRix/Image";
		FileUtil.chatBgPath = path + "/BradeRix/Image/ChatBg";
		FileUtil.photoPath = path + "/BradeRix/Photos";
	}

	/**
	 * 获取好友列表头像文件目录名
	 * 
	 * @return
	 */
	public static String rosterIconsLocalPath() {
		// The same lazy fill is used by all six getters. If storage is unmounted, setLocalPath
		// does nothing and null is returned; string concatenation then yields paths starting with
		// "null/".
		if (TextUtils.isEmpty(FileUtil.rosterIconsLocalPath)) {
			setLocalPath();
		}
		return FileUtil.rosterIconsLocalPath;
	}

	/**
	 * 获取语音组头像文件目录名
	 * 
	 * @return
	 */
	public static String vgIconsLocalPath() {
		if (TextUtils.isEmpty(FileUtil.vgIconsLocalPath)) {
			setLocalPath();
		}
		return FileUtil.vgIconsLocalPath;
	}

	/**
	 * 获取下载文件目录名
	 * 
	 * @return
	 */
	public static String downloadPath() {
		if (TextUtils.isEmpty(FileUtil.downloadPath)) {
			setLocalPath();
		}
		return FileUtil.downloadPath;
	}

	/**
	 * 获取图片路径
	 * 
	 * @return
	 */
	public static String imagePath() {
		if (TextUtils.isEmpty(FileUtil.imagePath_)) {
			setLocalPath();
		}
		return FileUtil.imagePath_;
	}

	/**
	 * 获取聊天背景图路径
	 * 
	 * @return
	 */
	public static String chatBgPath() {
		if (TextUtils.isEmpty(FileUtil.chatBgPath)) {
			setLocalPath();
		}
		return FileUtil.chatBgPath;
	}

	public static String photoPath() {
		if (TextUtils.isEmpty(FileUtil.photoPath)) {
			setLocalPath();
		}
		return FileUtil.photoPath;
	}

	/**
	 * 创建存放图标、下载、日志文件的文件目录
	 */
	public static void createFolders() {
		if (!sdCardAvailable()) {
			return;
		}

		// The paths are refreshed here even if already set, and LogUtil.setLogPath runs before the
		// three LogUtil path getters used at the end.
		setLocalPath();
		LogUtil.setLogPath();

		File rosterIconsPath = new File(rosterIconsLocalPath());
		if (!rosterIconsPath.exists()) {
			// mkdirs also creates missing parent directories, so the ChatBg folder can be made
			// before its Image parent. Its boolean result is ignored throughout.
			rosterIconsPath.mkdirs();
		}

		File vgIconsPath = new File(vgIconsLocalPath());
		if (!vgIconsPath.exists()) {
			vgIconsPath.mkdirs();
		}

		File downloadDirectory = new File(downloadPath());
		if (!downloadDirectory.exists()) {
			downloadDirectory.mkdirs();
		}

		File imageDirectory = new File(imagePath());
		if (!imageDirectory.exists()) {
			imageDirectory.mkdirs();
		}

		File chatBgDirectory = new File(chatBgPath());
		if (!chatBgDirectory.exists()) {
			chatBgDirectory.mkdirs();
		}

		File photoDirectory = new File(photoPath());
		if (!photoDirectory.exists()) {
			photoDirectory.mkdirs();
		}

		File logDirectory = new File(LogUtil.logPath());
		if (!logDirectory.exists()) {
			logDirectory.mkdirs();
		}

		File testlogDirectory = new File(LogUtil.testLogPath());
		if (!testlogDirectory.exists()) {
			testlogDirectory.mkdirs();
		}

		File logExceptionDirectory = new File(LogUtil.logExceptionPath());
		if (!logExceptionDirectory.exists()) {
			logExceptionDirectory.mkdirs();
		}
	}

	/**
	 * 删除指定路径的文件夹
	 * 
	 * @param file
	 */
	public static void deleteFolder(File file) {
		// Deletion is depth-first: files are deleted and subdirectories are recursed into before
		// the folder itself, because File.delete only removes empty directories. A plain file or
		// an empty folder gives null or an empty list and is deleted directly.
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File tmp : files) {
					if (tmp != null) {
						if (tmp.isFile()) {
							tmp.delete();
						} else if (tmp.isDirectory()) {
							deleteFolder(tmp);
						}
					}
				}
				file.delete();
			} else {
				file.delete();
			}
		}
	}

	/**
	 * 删除指定路径文件夹里面的所有文件
	 * 
	 * @param directory
	 *            指定路径
	 * @return 删除成功的文件个数
	 */
	public static int deleteFilesInDirectory(String directory) {
		// Only plain files at the top level are deleted, and subdirectories are left alone. The
		// count includes only deletes that returned true; for example, three files with one
		// undeletable gives 2.
		int count = 0;
		if (TextUtils.isEmpty(directory)) {
			return count;
		}

		File file = new File(directory);
		if (file == null || !file.exists()) {
			return count;
		}

		File[] files = file.listFiles();
		if (files != null && files.length > 0) { // 如果是文件夹且文件夹内有文件
			for (File tmp : files) {
				if (tmp != null && tmp.isFile()) { // 如果是文件
					if (tmp.delete()) { // 删除成功计数
						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * 获取本版版本的日志文件名
	 * 
	 * @param callId
	 * @return
	 */
	public static String getTestLogFileName(int callId) {
		StringBuffer name = new StringBuffer();
		// The name is the app version name, an underscore and the call id; for example, version
		// "2.1" and callId 7 give "2.1_7.txt".
		name.append(RcApplication.getContext().getVersionName()).append("_").append(callId)
				.append(".txt");
		return name.toString();
	}

	/**
	 * 获取本版版本的日志文件完整路径
	 * 
	 * @param callId
	 * @return
	 */
	public static String getTestLogAbsolutePath(int callId) {
		StringBuffer path = new StringBuffer();
		// Joins LogUtil.testLogPath() and getTestLogFileName(callId) with a "/".
		path.append(LogUtil.testLogPath()).append("/")
				.append(getTestLogFileName(callId));
		return path.toString();
	}

	/**
	 * 判断聊天图片文件是否存在。
	 * 
	 * @param taskId
	 * @return
	 */
	public static boolean imageFileExists(long taskId) {
		// Besides checking, this migrates a plain "<taskId>.jpg" to its xorEncrypt name and
		// returns true even if that rename fails.
		if (!sdCardAvailable()) {
			return false;
		}

		// getWriteChatPicturePath only returns null when storage is unmounted, which was excluded
		// just above.
		String newPath = getWriteChatPicturePath(taskId); // 取加密文件路径
		File newFile = new File(newPath);
		if (newFile == null || !newFile.exists()) { // 如果不存在加密文件
			String oldPath = imagePath() + "/" + taskId + ".jpg"; // 找原始文件
			File oldFile = new File(oldPath);
			if (oldFile != null && oldFile.exists()) { // 如果存在原始文件
				oldFile.renameTo(newFile); // 重命名，用缓存返回路径
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 删除指定路径的文件
	 * 
	 * @param path
	 * @return
	 */
	public static boolean deleteFile(String path) {
		// false covers an empty path, a missing file and a failed delete; File.delete also fails
		// on a non-empty directory.
		if (TextUtils.isEmpty(path)) {
			return false;
		}

		File file = new File(path);
		if (file != null && file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * 获取指定文件的字节数组
	 * 
	 * @param path
	 * @return
	 */
	public static byte[] getBytes(String path) {
		// The whole file is read into memory in 1 KiB chunks; null is returned when the file can't
		// be opened or a read fails.
		byte[] buffer = null;
		FileInputStream fis = null;
		try {
			File file = new File(path);
			fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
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
		return buffer;
	}

	/**
	 * 重命名文件
	 * 
	 * @param oldPath
	 * @param newPath
	 * @return
	 */
	public static boolean renameFile(String oldPath, String newPath) {
		// Returns false for an empty path or a missing source; otherwise the result of
		// File.renameTo is returned.
		if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
			return false;
		}

		File oldFile = new File(oldPath);
		if (oldFile != null && oldFile.exists()) { // 找原始文件
			File newFile = new File(newPath);
			return oldFile.renameTo(newFile);
		}
		return false;
	}

	/**
	 * 读取指定好友的头像路径
	 * 
	 * @param uid
	 * @return
	 */
	public static String getReadRosterIconPath(int uid) {
		// The xorEncrypt-named file is preferred. If only the plain "<uid>.png" exists, it is
		// renamed to the new name, and the old path is returned if renaming fails. If neither
		// exists, the write path is returned, so the caller may get a path with no file behind it
		// yet.
		String path = getWriteRosterIconPath(uid); // 取加密文件路径
		File newFile = new File(path);
		if (newFile == null || !newFile.exists()) { // 如果不存在加密文件
			String oldPath = rosterIconsLocalPath() + "/" + uid + ".png"; // 找原始文件
			File oldFile = new File(oldPath);
			if (oldFile != null && oldFile.exists()) { // 如果存在原始文件
				boolean success = oldFile.renameTo(newFile); // 重命名，用缓存返回路径
				if (success) { // 重命名成功
					return path;
				} else { // 重命名失败
					return oldPath;
				}
			} else { // 如果不存在原始文件
				return path;
			}
		} else { // 如果存在加密文件
			return path; // 用加密文件返回路径
		}
	}

	/**
	 * 获取好友头像写入路径
	 * 
	 * @param uid
	 * @return
	 */
	public static String getWriteRosterIconPath(int uid) {
		// The file name is the xorEncrypt form of "<uid>.png"; for example, uid 42 encodes
		// "42.png". There is no storage check, so the directory part can be null.
		String str = RCEncrypt.xorEncrypt(uid + ".png"); // 直接用加密路径
		return rosterIconsLocalPath() + "/" + str;
	}

	/**
	 * 读取指定语音组的头像图片
	 * 
	 * @param vgId
	 * @return
	 */
	public static String getReadVgIconPath(int vgId) {
		String path = getWriteVgIconPath(vgId); // 取加密文件路径
		File newFile = new File(path);
		if (newFile == null || !newFile.exists()) { // 如果不存在加密文件
			String oldPath = vgIconsLocalPath() + "/" + vgId + ".png"; // 找原始文件
			File oldFile = new File(oldPath);
			if (oldFile != null && oldFile.exists()) { // 如果存在原始文件
				// Unlike the roster and chat helpers, a leftover plain "<vgId>.png" is deleted
				// rather than renamed, so no file exists at the returned path after this delete
				// succeeds.
				boolean success = oldFile.delete(); // 删除原始文件，用缓存返回路径
				if (success) { // 删除成功
					return path;
				} else { // 删除失败
					return oldPath;
				}
			} else { // 如果不存在原始文件
				return path;
			}
		} else { // 如果存在加密文件
			return path; // 用加密文件返回路径
		}
	}

	/**
	 * 获取语音组头像写入路径
	 * 
	 * @param vgId
	 * @return
	 */
	public static String getWriteVgIconPath(int vgId) {
		String str = RCEncrypt.xorEncrypt(vgId + ".png"); // 直接用加密路径
		return vgIconsLocalPath() + "/" + str;
	}

	/**
	 * 读取指定消息包的图片路径
	 * 
	 * @param taskId
	 * @return
	 */
	public static String getReadChatPicturePath(long taskId) {
		// After the storage check, this follows the same prefer-new, migrate-old steps as
		// getReadRosterIconPath, using "<taskId>.jpg" in imagePath.
		if (!sdCardAvailable()) {
			return null;
		}

		String newPath = getWriteChatPicturePath(taskId); // 取加密文件路径
		File newFile = new File(newPath);
		if (newFile == null || !newFile.exists()) { // 如果不存在加密文件
			String oldPath = imagePath() + "/" + taskId + ".jpg"; // 找原始文件
			File oldFile = new File(oldPath);
			if (oldFile != null && oldFile.exists()) { // 如果存在原始文件
				boolean success = oldFile.renameTo(newFile); // 重命名，用缓存返回路径
				if (success) { // 重命名成功
					return newPath;
				} else { // 重命名失败
					return oldPath;
				}
			} else { // 如果不存在原始文件
				return newPath;
			}
		} else { // 如果存在加密文件
			return newPath; // 用加密文件返回路径
		}
	}

	/**
	 * 获取原始图片路径，若只存在加密文件则将其还原为原始文件名
	 * 
	 * @param taskId
	 * @return
	 */
	public static String getRecoverChatPicturePath(long taskId) {
		// This works in the reverse direction of getReadChatPicturePath: it prefers the plain
		// "<taskId>.jpg" and renames the xorEncrypt-named file back to it when only that exists.
		// null is returned when neither file exists or the rename fails.
		if (!sdCardAvailable()) {
			return null;
		}

		String filePath = imagePath() + "/" + taskId + ".jpg";
		File file = new File(filePath);
		if (!file.exists()) {
			File encryptFile = new File(getWriteChatPicturePath(taskId));
			if (encryptFile.exists()) {
				File newFile = new File(filePath);
				boolean success = encryptFile.renameTo(newFile); // 重命名，用缓存返回路径
				if (success) { // 重命名成功
					return filePath;
				} else {
					return null;
				}
			}
			return null;
		} else {
			return filePath;
		}

	}

	/**
	 * 获取图片写入路径
	 * 
	 * @param taskId
	 * @return
	 */
	public static String getWriteChatPicturePath(long taskId) {
		if (!sdCardAvailable()) {
			return null;
		}

		// The long taskId is written in decimal; for example, 1234 becomes "1234.jpg" before
		// encoding.
		String str = RCEncrypt.xorEncrypt(taskId + ".jpg"); // 直接用加密路径
		return imagePath() + "/" + str;
	}

	/**
	 * 读取聊天背景图路径
	 * 
	 * @return
	 */
	public static String getReadChatBgPath() {
		if (!sdCardAvailable()) {
			return null;
		}

		// getWriteChatBgPath can't return null here, because storage was checked just above.
		String path = getWriteChatBgPath(); // 取加密文件路径
		File newFile = new File(path);
		if (newFile == null || !newFile.exists()) { // 如果不存在加密文件
			// The plain name comes from the current user's uid, so each account has its own
			// background file in chatBgPath.
			String oldPath = chatBgPath() + "/"
					+ RcApplication.getContext().getUid() + ".jpg";
			File oldFile = new File(oldPath);
			if (oldFile != null && oldFile.exists()) { // 如果存在原始文件
				boolean success = oldFile.renameTo(newFile); // 重命名，用缓存返回路径
				if (success) { // 重命名成功
					return path;
				} else { // 重命名失败
					return oldPath;
				}
			} else { // 如果不存在原始文件
				return path;
			}
		} else { // 如果存在加密文件
			return path; // 用加密文件返回路径
		}
	}

	/**
	 * 获取聊天背景图片写入路径
	 * 
	 * @return
	 */
	public static String getWriteChatBgPath() {
		if (!sdCardAvailable()) {
			return null;
		}

		String str = RCEncrypt.xorEncrypt(RcApplication.getContext().getUid()
				+ ".jpg"); // 直接用加密路径
		return chatBgPath() + "/" + str;
	}

	/**
	 * 重命名完整SD卡中的所有图片
	 */
	public static int renamePicturesInSDCard() {
		if (!sdCardAvailable()) {
			return 0;
		}

		// The result is the sum of the per-folder counts for the background, image and roster icon
		// folders; the voice-group icon folder is not processed here.
		int count = 0;
		// 处理背景图文件夹里的图片
		count += renamePicturesInDirectory(chatBgPath());

		// 处理图片文件夹里的图片
		count += renamePicturesInDirectory(imagePath());

		// 处理头像图片文件夹里的图片
		count += renamePicturesInDirectory(rosterIconsLocalPath());
		return count;
	}

	/**
	 * 重命名指定文件夹里面的所有图片
	 * 
	 * @param path
	 * @return
	 */
	public static int renamePicturesInDirectory(String path) {
		if (!sdCardAvailable()) {
			return 0;
		}

		int count = 0;

		if (TextUtils.isEmpty(path)) {
			return count;
		}

		File file = new File(path);
		if (file == null || !file.exists()) {
			return count;
		}

		String abPath;
		File[] files = file.listFiles();
		if (files != null && files.length > 0) { // 如果是文件夹且文件夹内有文件
			abPath = file.getAbsolutePath();
			for (File tmp : files) {
				// Only top-level files ending in ".png" or ".jpg" are renamed, and count rises for
				// each match whatever renameTo returns.
				if (tmp != null && tmp.isFile()) { // 如果是文件
					String fileName = tmp.getName();
					if (!TextUtils.isEmpty(fileName)) {
						if (fileName.endsWith(".png")
								|| fileName.endsWith(".jpg")) {
							// The new name is the xorEncrypt form of the whole old name, matching
							// the getWrite* methods; for example, "42.png" in the roster folder
							// lands at getWriteRosterIconPath(42).
							String newPhotoPath = abPath + "/"
									+ RCEncrypt.xorEncrypt(fileName);
							tmp.renameTo(new File(newPhotoPath));
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * 判断指定文件夹里是否存在图片文件
	 * 
	 * @param path
	 * @return
	 */
	public static boolean containsPictureInDirectory(String path) {
		if (!sdCardAvailable()) {
			return false;
		}

		if (TextUtils.isEmpty(path)) {
			return false;
		}

		File file = new File(path);
		if (file == null || !file.exists()) { // 如果不存在文件夹
			return false;
		}

		File[] files = file.listFiles();
		if (files != null && files.length > 0) { // 如果是文件夹且文件夹内有文件
			// Returns true at the first top-level ".png" or ".jpg" file; subdirectories are not
			// searched.
			for (File tmp : files) {
				if (tmp != null && tmp.isFile()) { // 如果是文件
					String fileName = tmp.getName();
					if (!TextUtils.isEmpty(fileName)) {
						if (fileName.endsWith(".png")
								|| fileName.endsWith(".jpg")) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 复制文件
	 * 
	 * @param oldFilePath
	 * @param newFilePath
	 */
	public static boolean copyFile(String oldFilePath, String newFilePath) {
		if (!sdCardAvailable()) {
			return false;
		}

		if (TextUtils.isEmpty(oldFilePath)) {
			return false;
		}

		// Only the source path is validated; a bad target path fails when the FileOutputStream is
		// constructed.
		File oldFile = new File(oldFilePath);
		if (!oldFile.exists()) {
			return false;
		}

		boolean success = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(oldFilePath);
			// An existing target file is truncated and overwritten, not appended to, and the copy
			// runs in 1 KiB chunks.
			fos = new FileOutputStream(newFilePath);
			byte[] bb = new byte[1024];
			int length;
			while ((length = fis.read(bb)) != -1) {
				fos.write(bb, 0, length);
			}
			fos.flush();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				// 关闭流失败时视为复制失败
				success = false;
			}
		}
		return success;
	}
}
