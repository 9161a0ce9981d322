/*
 * Downloads files and folder trees from an FTP server through an Apache Commons Net FTPClient,
 * with progress shown on a ProgressDialog or sent to a Handler. openConnect has to succeed before
 * any listing or download, and colseConnect ends the session and also sets the stop flags that the
 * read loops check. The two-argument download helpers share several fields: the open streams, the
 * running byte count, the per-percent step, the current remote path and the list of files written.
 * Requested names missing on the server are passed to Observers as a list.
 */
package com.ralmenix.android.Util.Ftp;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * ftp 接口实现类
 * 
 * */
public class FtpImpl extends Observable implements IFtp {
	private static final String TAG = "FtpImpl";
	/**
	 * Used as the remote path separator when downloadMany builds a child folder's path, and also
	 * treated as the root path, which gets no extra separator.
	 */
	public static final String REMOTE_PATH = "\\";
	private FTPClient ftpClient;
	private List<FTPFile> list;
	private List<File> downloadedFiles;

	private Result result;
	private String hostName;
	private String userName;
	private String password;
	private int port;
	private String currentPath = "";
	private long downloadedSize;
	private InputStream in;
	private OutputStream out;
	private boolean isLogout;
	/**
	 * Bytes per one percent of the planned total; for example, a 250,000 byte total gives 2,500.
	 */
	public long stepDownload;
	/**
	 * Running count of bytes written across every file of one download call; downloadsingle and
	 * the list download reset it to 0.
	 */
	public long downByte;
	private boolean isStopDownload;

	private ProgressDialog progressDialog;

	private long sdcardAvailableStore;// sdcard可以存大小

	public FtpImpl(String host, int port, String username, String password) {
		this.hostName = host;
		this.userName = username;
		this.password = password;
		this.ftpClient = new FTPClient();
		this.list = new ArrayList<FTPFile>();
		this.port = port;

		System.out.println("ftp address ----->" + host + ":" + port + ":"
				+ username);

		Log.w("tag", "ftp address ----->" + host + ":" + port + ":" + username);
	}

	public boolean openConnect() throws IOException {
		int replyCode;
		boolean bResult = false;

		// Clears both flags so the same object can connect and download again after colseConnect.
		isLogout = false;
		isStopDownload = false;
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.connect(hostName, port);
		ftpClient.setDataTimeout(10 * 1000);
		replyCode = ftpClient.getReplyCode();

		if (!FTPReply.isPositiveCompletion(replyCode)) {
			ftpClient.disconnect();
		} else {
			ftpClient.login(userName, password);
			replyCode = ftpClient.getReplyCode();

			Log.w(TAG, "respose2 result:" + replyCode);

			if (!FTPReply.isPositiveCompletion(replyCode)) {
				ftpClient.disconnect();
				bResult = false;

			}else {
				// The listing parser is picked from the first word of the SYST reply; for example,
				// "UNIX Type: L8" gives "UNIX".
				FTPClientConfig conf = new FTPClientConfig(ftpClient
						.getSystemType().split(" ")[0]);
				conf.setServerLanguageCode("zh");
				ftpClient.configure(conf);
				// Passive mode makes the client open each data connection, and binary type keeps
				// file bytes unchanged in transfer.
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				bResult = true;
				Log.w(TAG, "login ftp server ok!");
			}
		}
			// False means the server refused the connection or the login, and the socket is
			// already disconnected; a failed connect throws instead.
			return bResult;
		}

	public void colseConnect() throws IOException {
		// isLogout makes repeat calls do nothing; isStopDownload is set first so a running read
		// loop ends at its next check.
		if (!isLogout) {
			isStopDownload = true;
			isLogout = true;
			if (ftpClient != null && ftpClient.isConnected()) {
				ftpClient.logout();
				ftpClient.disconnect();
				System.out.println("断开连接");
				Log.d(TAG, "logout ftp server!");
			}
		}
	}

	/**
	 * 显示指定目录下的所有文件
	 * */
	public List<FTPFile> listFiles(String path) throws Exception {
		// The shared list field is refilled with this listing's entries.
		FTPFile[] ftpFiles = ftpClient.listFiles(path);
		list.clear();

		for (FTPFile f : ftpFiles)// 循环判断所有文件
		{
			list.add(f);
		}
		return list;
	}

	/**
	 * @param path
	 *            :远程路径
	 * @param filename
	 *            ：要下载的文件名字
	 * @param savePath
	 *            ：本地保存路径
	 * */
	public boolean downloadFile(String path, String filename, String savePath) {
		// mkdir makes only the last folder level. Any exception is printed and gives false, and
		// the stream is closed either way.
		FileOutputStream fos = null;
		boolean isSuccess = false;
		File storefile = new File(savePath);
		if (!storefile.exists()) {
			storefile.mkdir();
		}
		try {
			ftpClient.changeWorkingDirectory(path);// 走到目录

			fos = new FileOutputStream(new File(savePath + "/" + filename));
			isSuccess = ftpClient.retrieveFile(filename, fos);
		} catch (Exception ioe) {
			ioe.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}

		}
		return isSuccess;

	}

	/**
	 * 提供下载单个文件
	 * */
	public Result downloadsingle(String remoteAbsolutePath, String fileName,
			String localDir) throws Exception {
		// This local shadows the result field, so getResult does not see it. The method gives null
		// when no entry matches fileName or when anything throws.
		Result result = null;
		try {

			if (downloadedFiles == null) {
				downloadedFiles = new ArrayList<File>();
			} else {
				downloadedFiles.clear();
			}

			this.currentPath = remoteAbsolutePath;

			// 已下载的总大小
			downloadedSize = 0;
			downByte = 0;

			// 到当前目录
			ftpClient.changeWorkingDirectory(currentPath);

			FTPFile[] allFiles = ftpClient.listFiles();
			for (FTPFile ftpFile : allFiles) {
				if (ftpFile.getName().equals(fileName)) {
					File targetFile = new File(localDir);

					// 本地如果没有文件夹则建立
					if (!targetFile.exists()) {
						targetFile.mkdir();
					}

					File file = new File(localDir + "/" + fileName);// 绝对路径
					// For example, a 1,050 byte file gives a step of 10 bytes per percent.
					this.stepDownload = ftpFile.getSize() / 100;// 每一步的byte总

					Date d1 = new Date();
					boolean isSuccess;
					if (ftpFile.isDirectory()) {
						isSuccess = downloadMany(file);
					} else {
						isSuccess = downloadSingle(file, ftpFile);
					}

					Date d2 = new Date();

					result = new Result(isSuccess, Util.getFormatTime(d2
							.getTime() - d1.getTime()),
							Util.getFormatSize(downloadedSize));
				}
			}

			return result;
		} catch (Exception e) {
			return null;
		}

	}

	public List<File> download(String remoteAbsolutePath,
			List<String> fileNames, String localDir) throws IOException,
			IllegalArgumentException {

		// Cleared here so that deleteErrorFile removes only files from this call.
		if (downloadedFiles == null)
			downloadedFiles = new ArrayList<File>();
		else
			downloadedFiles.clear();

		boolean isSuccess = false;
		boolean hasFile = false;
		// 1，得到文件夹内所有的文件名字是否有缺失文件
		List<String> noExistsFileNames = new ArrayList<String>();
		// 返回文件名字
		List<File> saveFiles = new ArrayList<File>();

		this.currentPath = remoteAbsolutePath;

		// 已下载的总大小
		this.downloadedSize = 0;
		downByte = 0;

		// 到当前目录
		ftpClient.changeWorkingDirectory(currentPath);

		FTPFile[] allFiles = ftpClient.listFiles();

		if (allFiles.length == 0) {
			throw new IllegalArgumentException("没有找到该告警相关资源");
		}

		// 总大小
		long totalDownLoadSize = 0L;
		// The total counts a name again for each time it appears in fileNames.
		for (String item : fileNames) {
			for (FTPFile ftpFile : allFiles) {
				if (ftpFile.getName().equals(item)) {
					totalDownLoadSize += ftpFile.getSize();
				}
			}
		}

		// 每一步的byte总
		stepDownload = totalDownLoadSize / 100;

		// Each name found on the server is saved under localDir/HISTORY_PIC_VIDEO. The result
		// field ends up holding only the last file's outcome.
		for (String item : fileNames) {
			hasFile = false;
			for (FTPFile ftpFile : allFiles) {
				if (ftpFile.getName().equals(item)) {
					hasFile = true;
					Log.d(TAG, "download..." + ftpFile.getName());

					Date d1 = new Date();

					File dirfile = new File(localDir + "/"
							+ "HISTORY_PIC_VIDEO");// 创建历史图片
					File file = null;
					boolean isMkDirOk = true;
					// 创建文件夹
					if (!dirfile.exists()) {
						isMkDirOk = dirfile.mkdir();
					}

					if (isMkDirOk) {
						file = new File(dirfile.getCanonicalPath() + "/" + item);
					}

					if (ftpFile.isDirectory()) {
						isSuccess = downloadMany(file);
					} else {
						isSuccess = downloadSingle(file, ftpFile);
					}

					saveFiles.add(file);

					Date d2 = new Date();

					result = new Result(isSuccess, Util.getFormatTime(d2
							.getTime() - d1.getTime()),
							Util.getFormatSize(downloadedSize));
				}
			}

			if (!hasFile)
				noExistsFileNames.add(item);

		}

		// 这里通知 错误没有的文件
		if (!noExistsFileNames.isEmpty()) {
			// Observable sends nothing unless setChanged is called before notifyObservers.
			setChanged();
			notifyObservers(noExistsFileNames);
		}

		return saveFiles;

	}

	/**
	 * Handler codes: -1 when the path lists as anything but one entry, 1 to 100 for percent
	 * progress, 1000 on success, -3 when the server reports failure, and -4 on an exception. The
	 * finally block always closes the connection, so the caller must reconnect before the next
	 * transfer.
	 */
	public void download(String remote, String local, final Handler handler) {
		try {
			// 方式一，就是使用默认的FTPClient来回去文件的大小
			FTPFile[] fs = ftpClient.listFiles(remote);
			if (fs.length != 1) {
				handler.sendEmptyMessage(-1);
				return;
			}
			long lRemoteSize = fs[0].getSize();
			File f = new File(local);
			OutputStream out = new FileOutputStream(f);// 本地缓存
			InputStream in = ftpClient.retrieveFileStream(remote);

			byte[] bytes = new byte[1024];
			long localSize = 0L;
			int c;

			// 小于100字节的文件也要避免除以0
			long step = Math.max(1, lRemoteSize / 100);
			int process = 0;

			// colseConnect on another thread sets isLogout, which ends the loop early; the
			// completion check below is then skipped.
			while (!isLogout && (c = in.read(bytes)) != -1) {
				out.write(bytes, 0, c);
				localSize += c;
				// With a 2,500 byte step, 5,000 bytes give progress 2; a message is sent only when
				// the percent goes up.
				int nowProcess = (int) (localSize / step);
				if (nowProcess > process) {
					process = nowProcess;
					// 更新进度条
					handler.sendEmptyMessage(process);
				}
			}
			out.flush();
			in.close();
			out.close();
			Log.e("ftpDownload  lRemoteSize = ", lRemoteSize + "");
			Log.e("ftpDownload  localSize = ", localSize + "");

			if (!isLogout) {
				// After retrieveFileStream, this reads the server's final transfer reply; it must
				// come after the stream is closed.
				boolean completed = ftpClient.completePendingCommand();
				if (completed) {
					handler.sendEmptyMessage(1000);
				} else {
					handler.sendEmptyMessage(-3);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-4);
		} finally {
			try {
				colseConnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载单个文件，停止下载时返回false，否则返回 completePendingCommand的结果
	 * 
	 * */
	private boolean downloadSingle(File localFile, FTPFile ftpFile)
			throws IOException {
		boolean isDownOk = false;
		// Free space is read from the target's parent folder before any of this file is written.
		sdcardAvailableStore = getAvailableStore(localFile.getParent());// sdcard可以存大小
		long startByte = downByte;
		Log.e("=================", "sdcard 可用空间 = " + sdcardAvailableStore + "b");

		out = new FileOutputStream(localFile);
		// The file is recorded before the transfer so that deleteErrorFile can remove it if it is
		// left partly written.
		downloadedFiles.add(localFile);// 上层也要删除

		in = ftpClient.retrieveFileStream(ftpFile.getName());
		byte[] bytes = new byte[1024];
		int c;
		while (!isStopDownload && (c = in.read(bytes)) != -1) {

			// Free space is measured once per file, then compared with this file's bytes so far.
			long spaceLeft = sdcardAvailableStore - (downByte - startByte);
			Log.e(TAG, "下载大小" + downByte + " 剩余空间 " + spaceLeft);
			// For example, with 10,000 bytes free, startByte 40,000 and downByte 50,000, spaceLeft
			// is 0 and the method throws before writing the chunk just read.
			if (spaceLeft <= 0) {

				in.close();
				out.close();
				throw new IOException("noStoreSpace");
			} else {
				out.write(bytes, 0, c);
				downByte += c;

				// 小于100字节的文件也要避免除以0
				int p = (int) (downByte / Math.max(1, stepDownload));
				if (progressDialog != null)
					progressDialog.setProgress(p);
			}
		}

		// 统计所有大小
		downloadedSize += ftpFile.getSize();

		out.flush();
		in.close();
		out.close();

		// A stopped transfer returns false without reading the server's final reply.
		if (!isStopDownload)
			isDownOk = ftpClient.completePendingCommand();

		return isDownOk;
	}

	/**
	 * Mirrors the current remote folder named after targetFile into targetFile, going into
	 * subfolders. The result is the AND of every child's result, so it is true only if all of them
	 * succeeded.
	 */
	private boolean downloadMany(File targetFile) throws IOException {
		boolean isDownOK = true;
		String parentPath = currentPath;
		if (!currentPath.equals(REMOTE_PATH)) {
			currentPath = currentPath + REMOTE_PATH + targetFile.getName();
		} else {
			currentPath = currentPath + targetFile.getName();
		}

		targetFile.mkdir();
		System.out.println(currentPath);
		ftpClient.changeWorkingDirectory(currentPath);// 走到目录
		FTPFile[] allFiles = ftpClient.listFiles();
		for (FTPFile ftpFile : allFiles) {
			// Names that start with a dot are skipped, which also drops "." and "..".
			if (ftpFile.getName().startsWith(".")) {
				continue;
			}
			File file = new File(targetFile.getPath() + "/" + ftpFile.getName());
			// Skips any server name whose local canonical path falls outside targetFile, for
			// example a name that contains "../".
			if (!isInsideDir(targetFile, file)) {
				continue;
			}
			if (ftpFile.isDirectory()) {
				isDownOK &= downloadMany(file);
			} else {
				isDownOK &= downloadSingle(file, ftpFile);
			}
		}
		// Back to the parent folder, for its next entries.
		currentPath = parentPath;
		ftpClient.changeWorkingDirectory(currentPath);

		return isDownOK;

	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator keeps "/a/bc" from counting as inside "/a/b".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Checked in downloadSingle's read loop before each read; false lets later downloads run
	 * again.
	 */
	public void stopDownload(boolean stop) {
		isStopDownload = stop;
	}

	/**
	 * 停止掉IO设备
	 * */
	public void stopIO() {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * 清除未下载完成的文件
	 * */
	public void deleteErrorFile() {
		// Deletes every file recorded by the last download call, including ones that downloaded
		// completely.
		if (downloadedFiles != null) {
			int s = downloadedFiles.size();
			for (int i = 0; i < s; i++) {
				File errorFile = downloadedFiles.get(i);
				if (errorFile != null) {
					errorFile.delete();
				}
			}
		}
	}

	public Result getResult() {
		return result;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	/**
	 * 获取存储卡的剩余空间
	 */
	public long getAvailableStore(String path) {
		StatFs statFs = new StatFs(path);// 获取存储卡的剩余空间
		// 获取block的sSIze
		long blocSize = statFs.getBlockSize();
		// 可使用的Block的数量
		long availaBlock = statFs.getAvailableBlocks();

		// For example, 1,000 free blocks of 4,096 bytes give 4,096,000 bytes.
		return availaBlock * blocSize;
	}

	/**
	 * 
	 *         断点下载状态枚举类
	 */
	public enum DownloadStatus {
		/** 本地文件大于服务器文件*/Local_Bigger_Remote,
		/** 服务器文件不存在*/Remote_File_Noexist, Download_From_Break_Failed, Download_From_Break_Success, Download_New_Success, Download_New_Failed
	}

}
