package com.ralmenix.android.Util.Ftp;

import android.os.Handler;

import java.io.File;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP operations: connect, close, list and download by remote path.
 */
public interface IFtp {
	/**
	 * 打开FTP服务
	 * 
	 * @throws Exception
	 *             可能连接服务器有问题
	 */
	public boolean openConnect() throws Exception;

	/**
	 * 关闭FTP服务
	 */
	public void colseConnect() throws Exception;

	/**
	 * 按绝对路径列表远程文件
	 * 
	 * @param remotePath
	 *            远程文件绝对路径
	 * @throws Exception
	 */
	public List<FTPFile> listFiles(String remotePath) throws Exception;

	/**
	 * 按绝对路径下载远程文件
	 * 
	 * @param remoteAbsoluteFilePath
	 *            远程目录绝对路径
	 * @param fileNames
	 *            要下载的文件名字
	 * @param localDir
	 *            要保存至本地的路径
	 * @return 下载的文件列表
	 * @throws Exception
	 *             远程所在目录没有文件，则抛出IllegalArgumentException异常
	 */
	public List<File> download(String remoteAbsoluteFilePath,
			List<String> fileNames, String localDir) throws Exception;

	/**
	 * Progress and result are sent to the handler as message codes instead of being returned.
	 */
	public void download(String remote, String local, Handler handler);
}
