/*
 * Builds a fixed folder tree on external storage: a briroren folder holding data and apk_files
 * subfolders. All three paths are worked out once, when the class loads. upDateFolder creates them
 * from the top down. clearAllFolder removes the subfolders before the top folder, because
 * File.delete fails on a directory that still has entries. The two setters can point the
 * subfolders at other paths, and every later create or delete then acts on the new paths.
 */
package com.briroren.arteryPhone.generic;

import android.os.Environment;

import java.io.File;

public class ArFolder {
	// 获取SD卡地址
	private static String sdCard = Environment.getExternalStorageDirectory()
			.getPath();
	// 应用下面所有文件的文件夹
	public static File mExternalBrirorenFolder = new File(sdCard
			+ File.separator + "briroren");
	// 存放本地数据的文件夹
	private static File mExternalDataSaveFolder = new File(
			mExternalBrirorenFolder + File.separator + "data");
	// 存放APK文件的文件夹
	private static File mExternalApkFilesFolder = new File(
			mExternalBrirorenFolder + File.separator + "apk_files");

	/**
	 * 更新目录文件
	 */
	public static void upDateFolder() {
		// mkdir makes only one level, so the parent must come first or the children fail; a folder
		// that already exists is left as it is.
		mExternalBrirorenFolder.mkdir();
		mExternalDataSaveFolder.mkdir();
		mExternalApkFilesFolder.mkdir();
	}

	/**
	 * 清理所有的文件夹
	 */
	public static void clearAllFolder() {
		deleteApkFilesFolder();
		deleteDataSaveFolder();
		deleteBrirorenFolder();
	}

	/**
	 * 删除Sunking目录
	 */
	public static void deleteBrirorenFolder() {
		if (mExternalBrirorenFolder.exists()) {
			deletedFile(mExternalBrirorenFolder);
			mExternalBrirorenFolder.delete();
		}
	}

	/**
	 * 删除存放本地数据的目录
	 */
	public static void deleteDataSaveFolder() {
		if (mExternalDataSaveFolder.exists()) {
			deletedFile(mExternalDataSaveFolder);
			mExternalDataSaveFolder.delete();
		}
	}

	/**
	 * 删除目录下面的文件
	 */
	private static void deletedFile(File folder) {
		// Goes depth-first so each subfolder is already emptied by the time its own delete runs;
		// the results of delete are not checked.
		for(File file : folder.listFiles()) {
			if (file.exists()) {
				if (file.isDirectory()) {
					deletedFile(file);
				}
			}
			file.delete();
		}
	}

	/**
	 * 删除存放APK的目录
	 */
	public static void deleteApkFilesFolder() {
		if (mExternalApkFilesFolder.exists()) {
			// Each entry goes through the recursive overload below, which empties directories
			// before deleting them.
			File[] files = mExternalApkFilesFolder.listFiles();
			for (File file : files) {
				deleteApkFilesFolder(file);
			}
			mExternalApkFilesFolder.delete();
		}
	}

	/**
	 * 删除APK目录下面的文件
	 */
	private static void deleteApkFilesFolder(File extFile) {
		// Null or vanished entries are skipped; a directory's children are removed first because
		// delete only succeeds on an empty directory.
		if (extFile != null && extFile.exists()) {
			if (extFile.isDirectory()) {
				for (File file : extFile.listFiles()) {
					deleteApkFilesFolder(file);
				}
			}
			extFile.delete();
		}
	}

	/**
	 * 获取存放本地数据的目录
	 */
	public static File getmExternalDataSaveFolder() {
		return mExternalDataSaveFolder;
	}

	/**
	 * 设定存放本地数据的目录
	 */
	public static void setmExternalDataSaveFolder(File mExternalDataSaveFolder) {
		ArFolder.mExternalDataSaveFolder = mExternalDataSaveFolder;
	}

	/**
	 * 获取存放APK文件的目录
	 */
	public static File getmExternalApkFilesFolder() {
		return mExternalApkFilesFolder;
	}

	/**
	 * 设定存放APK的目录
	 */
	public static void setmExternalApkFilesFolder(File mExternalApkFilesFolder) {
		ArFolder.mExternalApkFilesFolder = mExternalApkFilesFolder;
	}

}
